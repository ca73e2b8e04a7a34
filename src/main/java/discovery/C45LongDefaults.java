/*
 * Fills an insertion-ordered map with fixed string options for a C45 run, so iterating it returns
 * the keys in the order they are put here.
 */
package discovery;

import java.util.LinkedHashMap;

/**
 * Default options for the long C45 preset.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class C45LongDefaults extends LinkedHashMap {

    C45LongDefaults() {
        put("iterations", "10000");
        // istop is 1000 here and 100 in the short C45 preset; every other entry matches.
        put("istop", "1000");
        put("train", "C45");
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
