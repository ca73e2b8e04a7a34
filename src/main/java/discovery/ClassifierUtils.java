package discovery;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Map;
import java.util.Vector;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.Utils;

/**
 * Utility methods for classifier creation, training and evaluation.
 * Provides abstractions over the Weka Classifier and Evaluation classes
 * for common train test-cycle operations.
 */
public final class ClassifierUtils {

    /**
     * Create a classifier from a scheme name string.
     * Supports single classifiers (a single scheme name) and combined
     * classifiers (two scheme names separated by "-", the first being the
     * meta classifier and the second its base classifier).
     * <pre>
     *   weka.classifiers.Classifier classifier = ClassifierUtils.createClassifier( "SMO" );
     *   classifier = ClassifierUtils.createClassifier( "ZeroR" );
     *   classifier = ClassifierUtils.createClassifier( "AdaBoost-C45" );
     * </pre>
     * @param scheme scheme of the classifier to be created.
     * @return the created Weka classifier, raises a NullPointerException if the scheme is unknown.
     * @throws Exception if the classifier cannot be created.
     */
    public static Classifier createClassifier(final String scheme) throws Exception {
        String schemeDescriptor;
        // "AdaBoost-C45" splits into {"AdaBoost","C45"}. A single token is a plain scheme; two are
        // meta then base.
        final String tokens[] = scheme.split("-");
        if (tokens.length == 1) {
            // If the lookup returns null, the switch in schemeCommandLine throws
            // NullPointerException.
            schemeDescriptor = schemeCommandLine((ClassifierType) schemeNames.get(tokens[0]));
        } else if (tokens.length == 2) {
            final String parts[] = new String[2];
            parts[0] = schemeCommandLine((ClassifierType) schemeNames.get(tokens[0]));
            parts[1] = schemeCommandLine((ClassifierType) schemeNames.get(tokens[1]));
            // Insert " --" right after the base class name, so the base's own options follow the
            // separator that Weka meta classifiers hand to their base. For "AdaBoost-C45",
            // "weka.classifiers.trees.J48 -C 0.25 -M 2" becomes "weka.classifiers.trees.J48 -- -C
            // 0.25 -M 2". Appended to AdaBoost's "... -I 10 -W ", this makes J48 the -W value.
            final StringBuilder builder = new StringBuilder(parts[1]);
            final int index = builder.indexOf(" ");
            // A base without options, e.g. NaiveBayes, just gets a trailing " --".
            if (index == -1) {
                builder.append(" --");
            } else {
                builder.insert(index, " --");
            }
            schemeDescriptor = parts[0] + builder.toString();
        } else {
            schemeDescriptor = null;
        }
        // Single quotes become double quotes because Utils.splitOptions keeps double-quoted text
        // as one option. This holds nested specs such as -K '...PolyKernel -C 250007 -E 1.0'
        // together as one argument.
        final String commands[] = Utils.splitOptions(schemeDescriptor
                .replaceAll("'", "\""));
        final Vector options = new Vector();
        // commands[0] is the class name; only the rest are passed as options.
        for (int i = 1; i < commands.length; i++) {
            options.add(commands[i]);
        }
        Classifier classifier;
        classifier = Classifier.forName(commands[0], (String[]) options.toArray(new String[options.size()]));
        return classifier;
    }

    /**
     * Load instances from the given ARFF-formatted string and set the class
     * attribute. Inverse operation of Instances.toString().
     * <pre>
     * Instances data = ClassifierUtils.loadInstances(textual_matrix, "Class");
     * </pre>
     * @param arff relation description in textual format.
     * @param classAttribute name of the class attribute in this relations.
     * @return loaded Instances.
     */
    public static Instances loadInstances(final String arff, final String classAttribute) throws Exception {
        final Instances data = new Instances(new BufferedReader(new StringReader(arff)));
        // Instances.attribute returns null for an unknown name, so a wrong classAttribute fails
        // here with NullPointerException.
        data.setClassIndex(data.attribute(classAttribute).index());
        return data;
    }

    /**
     * Train the given classifier on the given training Instances.
     * <pre>
     * ClassifierUtils.trainClassifier( classifier, trainInstances );
     * </pre>
     * @param classifier classifier to train.
     * @param trainingData data to train on.
     */
    public static void trainClassifier(final Classifier classifier, final Instances trainingData) throws Exception {
        classifier.buildClassifier(trainingData);
    }

    /**
     * Cross-validate the Evaluation for a given classifier over 10 folds.
     * <pre>
     * Evaluation evaluation = ClassifierUtils.crossValidate( classifier, instances );
     * </pre>
     * @param classifier to validate
     * @param instances to use for cross-validation.
     * @return result of the cross-validation.
     */
    public static Evaluation crossValidate(final Classifier classifier, final Instances instances) throws Exception {
        return crossValidateFolds(classifier, instances, 10);
    }

    /**
     * Cross-validate the Evaluation for a given classifier over a specifiable number of folds.
     * <pre>
     * Evaluation evaluation = ClassifierUtils.crossValidateFolds( classifier, instances, 5 );
     * </pre>
     * @param classifier to validate.
     * @param instances to use for cross validation.
     * @param numFolds number of folds for cross-validation.
     * @return result of cross validation.
     */
    public static Evaluation crossValidateFolds(final Classifier classifier, final Instances instances, final int numFolds) throws Exception {
        Evaluation evaluation;
        // The Evaluation takes class information and priors from the full set passed in.
        evaluation = new Evaluation(instances);
        // The generator is seeded with 1, so repeated calls on the same data give the same folds
        // and results.
        evaluation.crossValidateModel(classifier, instances, numFolds, instances
                .getRandomNumberGenerator(1), new Object[0]);
        return evaluation;
    }

    /**
     * Train the given classifier on the Instances in trainingData and test
     * it on testData.
     * <pre>
     * Evaluation evaluation = ClassifierUtils.evaluateOnTest( classifier, trainData, testData );
     * </pre>
     * @param classifier used for training and test.
     * @param trainingData instances to train on.
     * @param testData instances to test on.
     * @return result of the test.
     */
    public static Evaluation evaluateOnTest(final Classifier classifier, final Instances trainingData, final Instances testData) throws Exception {
        // Rebuilds the classifier, replacing any model it held. Statistics use trainingData for
        // priors but score only testData.
        classifier.buildClassifier(trainingData);
        Evaluation evaluation;
        evaluation = new Evaluation(trainingData);
        evaluation.evaluateModel(classifier, testData, new Object[0]);
        return evaluation;
    }

    /**
     * Build a classifier for the given scheme, train it on trainingData and
     * evaluate it on testData and on trainingData. Instances with a missing
     * class value are removed from both sets first.
     * <pre>
     * ClassifierRun run = ClassifierUtils.runExperiment( "C45", trainData, testData );
     * </pre>
     * @param scheme (w/o command line parameters) of the classifier to be used for training and test.
     * @param trainingData instances to train on.
     * @param testData instances to test on.
     * @return classifier, evaluation and predictions of the run.
     */
    public static ClassifierRun runExperiment(final String scheme, final Instances trainingData, final Instances testData) throws Exception {
        // Both sets are changed in place, so the caller's Instances lose rows with a missing
        // class.
        trainingData.deleteWithMissingClass();
        testData.deleteWithMissingClass();
        ClassifierRun classifierRun;
        classifierRun = new ClassifierRun();
        classifierRun.classifier = createClassifier(scheme);
        classifierRun.classifier.buildClassifier(trainingData);
        classifierRun.evaluation = new Evaluation(trainingData);
        // evaluateModel returns one prediction per test instance; those become targets.
        classifierRun.targets = classifierRun.evaluation.evaluateModel(classifierRun.classifier,
                testData, new Object[0]);
        classifierRun.numericClass = trainingData.classAttribute().isNumeric();
        ClassifierRun.updateScore(classifierRun);
        // Second pass on the training rows, using the model trained on them. Its predictions
        // become outputs; a separate Evaluation keeps them out of the test statistics.
        classifierRun.outputs = new Evaluation(trainingData).evaluateModel(classifierRun.classifier, trainingData,
                new Object[0]);
        return classifierRun;
    }

    /**
     * Stratify the given Instances for cross-validation so that the folds
     * keep the class distribution. This is performed only for a nominal
     * class attribute.
     * @param instances to be stratified.
     * @param numFolds  number of folds to be used in stratification.
     */
    public static void stratifyNominal(final Instances instances, final int numFolds) {
        // Stratify only for a nominal class; numeric-class data keeps its order.
        if (instances.classAttribute().isNominal()) {
            instances.stratify(numFolds);
        }
    }

    /**
     * Stratify with default number of folds.
     * @param instances to be stratified.
     */
    public static void stratifyDefault(final Instances instances) {
        stratifyNominal(instances, 10);
    }

    /**
     * @param instances to check.
     * @return true if the classAttribute is numeric.
     */
    public static boolean isNumericClass(final Instances instances) {
        return (instances.classAttribute().isNumeric());
    }

    /**
     * Maps a type to a Weka class name plus default options. Nested specs use single quotes, which
     * createClassifier turns into double quotes. A type with no case returns null. A null argument
     * throws NullPointerException at the switch.
     */
    private static String schemeCommandLine(final ClassifierType classifierType) {
        String schemeCommand = null;
        switch (classifierType) {
            case NaiveBayes:
                schemeCommand = "weka.classifiers.bayes.NaiveBayes";
                break;
            case Logistic:
                schemeCommand = "weka.classifiers.functions.Logistic -R 1.0E-8 -M -1";
                break;
            case SimpleLogistic:
                schemeCommand = "weka.classifiers.functions.SimpleLogistic -I 0 -M 500 -H 50 -W 0.0";
                break;
            case MultilayerPerceptron:
                schemeCommand = "weka.classifiers.functions.MultilayerPerceptron -L 0.3 -M 0.2 -N 500 -V 0 -S 0 -E 20 -H a";
                break;
            case RBFNetwork:
                schemeCommand = "weka.classifiers.functions.RBFNetwork -B 2 -S 1 -R 1.0E-8 -M -1 -W 0.1";
                break;
            case SMO:
                // Same command as SVMnomPoly1.
                schemeCommand = "weka.classifiers.functions.SMO -C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -V -1 -W 1 -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 1.0'";
                break;
            case VotedPerceptron:
                schemeCommand = "weka.classifiers.functions.VotedPerceptron -I 1 -E 1.0 -S 1 -M 10000";
                break;
            case IB1:
                schemeCommand = "weka.classifiers.lazy.IB1";
                break;
            case IBk:
                schemeCommand = "weka.classifiers.lazy.IBk -K 1 -W 0 -A 'weka.core.neighboursearch.LinearNNSearch -A weka.core.EuclideanDistance'";
                break;
            case KStar:
                schemeCommand = "weka.classifiers.lazy.KStar -B 20 -M a";
                break;
            case LWL:
                schemeCommand = "weka.classifiers.lazy.LWL -U 0 -K -1 -A 'weka.core.neighboursearch.LinearNNSearch -A weka.core.EuclideanDistance' -W weka.classifiers.trees.DecisionStump";
                break;
            case FLR:
                schemeCommand = "weka.classifiers.misc.FLR -R 0.5 -Y";
                break;
            case HyperPipes:
                schemeCommand = "weka.classifiers.misc.HyperPipes";
                break;
            case VFI:
                schemeCommand = "weka.classifiers.misc.VFI -B 0.6";
                break;
            case ADTree:
                schemeCommand = "weka.classifiers.trees.ADTree -B 10 -E -3";
                break;
            case BFTree:
                schemeCommand = "weka.classifiers.trees.BFTree -S 1 -M 2 -N 5 -C 1.0 -P POSTPRUNED";
                break;
            case DecisionStump:
                schemeCommand = "weka.classifiers.trees.DecisionStump";
                break;
            case C45:
                // C45 maps to Weka's J48. C45NP below is J48 with -U and no confidence factor.
                schemeCommand = "weka.classifiers.trees.J48 -C 0.25 -M 2";
                break;
            case LMT:
                schemeCommand = "weka.classifiers.trees.LMT -I -1 -M 15 -W 0.0";
                break;
            case NBTree:
                schemeCommand = "weka.classifiers.trees.NBTree";
                break;
            case RandomForest:
                schemeCommand = "weka.classifiers.trees.RandomForest -I 10 -K 0 -S 1";
                break;
            case RandomTree:
                schemeCommand = "weka.classifiers.trees.RandomTree -K 1 -M 1.0 -S 1";
                break;
            case REPTree:
                schemeCommand = "weka.classifiers.trees.REPTree -M 2 -V 0.0010 -N 3 -S 1 -L -1";
                break;
            case SimpleCart:
                schemeCommand = "weka.classifiers.trees.SimpleCart -S 1 -M 2.0 -N 5 -C 1.0";
                break;
            case ConjunctiveRule:
                schemeCommand = "weka.classifiers.rules.ConjunctiveRule -N 3 -M 2.0 -P -1 -S 1";
                break;
            case JRip:
                schemeCommand = "weka.classifiers.rules.JRip -F 3 -N 2.0 -O 2 -S 1";
                break;
            case NNge:
                schemeCommand = "weka.classifiers.rules.NNge -G 5 -I 5";
                break;
            case OneR:
                schemeCommand = "weka.classifiers.rules.OneR -B 6";
                break;
            case PART:
                schemeCommand = "weka.classifiers.rules.PART -M 2 -C 0.25 -Q 1";
                break;
            case Ridor:
                schemeCommand = "weka.classifiers.rules.Ridor -F 3 -S 1 -N 2.0";
                break;
            case ZeroR:
                schemeCommand = "weka.classifiers.rules.ZeroR";
                break;
            case LibSVMLinear:
                // The four LibSVM entries differ only in -K: 0 linear, 1 polynomial, 2 RBF, 3
                // sigmoid.
                schemeCommand = "weka.classifiers.functions.LibSVM -S 0 -K 0 -D 3 -G 0.0 -R 0.0 -N 0.5 -M 40.0 -C 1.0 -E 0.0010 -P 0.1";
                break;
            case LibSVMPoly:
                schemeCommand = "weka.classifiers.functions.LibSVM -S 0 -K 1 -D 3 -G 0.0 -R 0.0 -N 0.5 -M 40.0 -C 1.0 -E 0.0010 -P 0.1";
                break;
            case LibSVMRBF:
                schemeCommand = "weka.classifiers.functions.LibSVM -S 0 -K 2 -D 3 -G 0.0 -R 0.0 -N 0.5 -M 40.0 -C 1.0 -E 0.0010 -P 0.1";
                break;
            case LibSVMSigmoid:
                schemeCommand = "weka.classifiers.functions.LibSVM -S 0 -K 3 -D 3 -G 0.0 -R 0.0 -N 0.5 -M 40.0 -C 1.0 -E 0.0010 -P 0.1";
                break;
            // SVMnomPoly1 to 3 differ only in the PolyKernel exponent -E. SVMnomRBF uses an RBF
            // kernel with -G 0.01.
            case SVMnomPoly1:
                schemeCommand = "weka.classifiers.functions.SMO -C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -V -1 -W 1 -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 1.0'";
                break;
            case SVMnomPoly2:
                schemeCommand = "weka.classifiers.functions.SMO -C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -V -1 -W 1 -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 2.0'";
                break;
            case SVMnomPoly3:
                schemeCommand = "weka.classifiers.functions.SMO -C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -V -1 -W 1 -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 3.0'";
                break;
            case SVMnomRBF:
                schemeCommand = "weka.classifiers.functions.SMO -C 1.0 -L 0.0010 -P 1.0E-12 -N 0 -V -1 -W 1 -K 'weka.classifiers.functions.supportVector.RBFKernel -C 250007 -G 0.01'";
                break;
            case GaussianProcesses:
                schemeCommand = "weka.classifiers.functions.GaussianProcesses -L 1.0 -N 0 -K 'weka.classifiers.functions.supportVector.RBFKernel -C 250007 -G 1.0'";
                break;
            case SMOreg:
                schemeCommand = "weka.classifiers.functions.SMOreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 1.0'";
                break;
            case SVMreg:
                schemeCommand = "weka.classifiers.functions.SVMreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 1.0'";
                break;
            case LinearRegression:
                schemeCommand = "weka.classifiers.functions.LinearRegression -S 0 -R 1.0E-8";
                break;
            case M5Rules:
                schemeCommand = "weka.classifiers.rules.M5Rules -M 4.0";
                break;
            // The numeric SVM cases use SMOreg with the same settings and vary only the kernel.
            // SVMnumPoly1 equals the SMOreg entry.
            case SVMnumPoly1:
                schemeCommand = "weka.classifiers.functions.SMOreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 1.0'";
                break;
            case SVMnumPoly2:
                schemeCommand = "weka.classifiers.functions.SMOreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 2.0'";
                break;
            case SVMnumPoly3:
                schemeCommand = "weka.classifiers.functions.SMOreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.PolyKernel -C 250007 -E 3.0'";
                break;
            case SVMnumRBF:
                schemeCommand = "weka.classifiers.functions.SMOreg -C 1.0 -N 0 -I 'weka.classifiers.functions.supportVector.RegSMOImproved -L 0.0010 -W 1 -P 1.0E-12 -T 0.0010 -V' -K 'weka.classifiers.functions.supportVector.RBFKernel -C 250007 -G 0.01'";
                break;
            case C45NP:
                schemeCommand = "weka.classifiers.trees.J48 -U -M 2";
                break;
            // Meta entries end with "-W ", so createClassifier can append the base descriptor
            // directly, with no extra space.
            case AdaBoost:
                schemeCommand = "weka.classifiers.meta.AdaBoostM1 -P 100 -S 1 -I 10 -W ";
                break;
            case Bagging:
                schemeCommand = "weka.classifiers.meta.Bagging -P 100 -S 1 -I 10 -W ";
                break;
        }
        return (schemeCommand);
    }

    /**
     * Extract the score from an evaluation result.
     * @param evaluation the evaluation result.
     * @param numericClass true when used for a numeric class.
     * @return score of the evaluation.
     */
    public static double scoreOf(final Evaluation evaluation, final boolean numericClass) {
        // -1 signals no evaluation, distinct from the 0 returned when a statistic throws.
        if (evaluation == null) {
            return (-1.0);
        }
        try {
            // Numeric class: correlation 0.85 scores 85. Nominal class: error rate 0.2 scores 80.
            if (numericClass) {
                return (evaluation.correlationCoefficient() * 100.0);
            } else {
                return (100.0 * (1.0 - evaluation.errorRate()));
            }
        } catch (Exception e) {
            return 0.;
        }
    }

    /**
     * Extract double values of the class from given Instances.
     * @param instances from which the values are to be extracted.
     * @return class values as given in Instances.
     */
    public static double[] classValues(final Instances instances) {
        if (instances == null) {
            return null;
        }
        final double values[] = new double[instances.numInstances()];
        for (int i = 0; i < values.length; i++) {
            values[i] = instances.instance(i).classValue();
            // A missing class value (NaN) becomes 0, which for a nominal class is the same as the
            // first label's index.
            if (Double.isNaN(values[i])) {
                values[i] = 0;
            }
        }
        return (values);
    }

    private static Map schemeNames = new ClassifierRegistry();
}
