/*
 * Fills an insertion-ordered map with options for a short numeric SVM run. Its keys match the
 * nominal short preset.
 */
package discovery;

import java.util.LinkedHashMap;

/**
 * Default options for the short numeric SVM preset.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class NumericSvmShortDefaults extends LinkedHashMap {

    NumericSvmShortDefaults() {
        put("iterations", "10000");
        put("istop", "50");
        // Only train and test differ from the nominal short preset; ClassifierUtils maps SVMnumRBF
        // to SMOreg with an RBF kernel.
        put("train", "SVMnumPoly");
        put("test", "SVMnumPoly,SVMnumRBF");
        put("dfeatures", "1");
        put("folds", "10");
        put("efolds", "5");
        put("gnom", "true");
        put("classify", "true");
        put("exploratory", "true");
        put("print", "full");
        put("save", "true");
        put("trace", "false");
        put("debug", "true");
    }
}
