/*
 * Holds one classifier's model, Weka evaluation, outputs and targets, with a score that stays 0.0
 * until updateScore runs.
 */
package discovery;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;

public final class ClassifierRun {
    public Classifier classifier;
    Evaluation evaluation;
    public double[] outputs;
    public double[] targets;
    public boolean numericClass;
    public double score = 0.0;

    // Recomputes the score from the stored evaluation
    static void updateScore(ClassifierRun run) {
        // Reads evaluation and numericClass, so both must be set before this call.
        run.score = ClassifierUtils.scoreOf(run.evaluation, run.numericClass);
    }
}
