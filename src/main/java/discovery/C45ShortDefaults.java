/*
 * Fills an insertion-ordered map with the same string options as the long C45 preset, differing
 * only in istop.
 */
package discovery;

import java.util.LinkedHashMap;

/**
 * Default options for the short C45 preset.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class C45ShortDefaults extends LinkedHashMap {

    C45ShortDefaults() {
        put("iterations", "10000");
        put("istop", "100");
        put("train", "C45");
        // Hyphenated test entries such as Bagging-C45 follow the meta-base form that
        // ClassifierUtils.createClassifier splits on '-'.
        put("test", "C45,Bagging-C45,AdaBoost-C45,ConjunctiveRule,Logistic,NaiveBayes,SMO,JRip,IBk,MultilayerPerceptron");
        put("dfeatures", "1");
        put("folds", "10");
        put("efolds", "5");
        put("classify", "true");
        put("exploratory", "true");
        put("print", "full");
        put("save", "true");
        put("trace", "false");
        put("n2n", "false");
        put("gnom", "true");
        put("debug", "true");
    }
}
