/*
 * Fills an insertion-ordered map with the short nominal SVM options, and iteration puts gnom right
 * after efolds.
 */
package discovery;

import java.util.LinkedHashMap;

/**
 * Default options for the short nominal SVM preset.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class NominalSvmShortDefaults extends LinkedHashMap {

    NominalSvmShortDefaults() {
        // There is no n2n entry, so get("n2n") on this map returns null; istop is 50 here against
        // 1000 in the long preset.
        put("iterations", "10000");
        put("istop", "50");
        put("train", "SVMnomPoly");
        put("test", "SVMnomPoly,SVMnomRBF");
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
