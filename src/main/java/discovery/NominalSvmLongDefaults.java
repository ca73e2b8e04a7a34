/*
 * Fills an insertion-ordered map with string options for a long SVM run. Its keys match the long
 * C45 preset.
 */
package discovery;

import java.util.LinkedHashMap;

/**
 * Default options for the long nominal SVM preset.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class NominalSvmLongDefaults extends LinkedHashMap {

    NominalSvmLongDefaults() {
        put("iterations", "10000");
        put("istop", "1000");
        // train and test name nominal SVM schemes where the C45 presets name C45.
        put("train", "SVMnomPoly");
        put("test", "SVMnomPoly,SVMnomRBF");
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
