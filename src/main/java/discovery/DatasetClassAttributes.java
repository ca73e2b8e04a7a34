/*
 * Maps benchmark dataset names to the exact name of their class attribute in a HashMap, so
 * iteration order is unspecified and get on an unlisted name returns null. The values suit the
 * by-name lookup that ClassifierUtils.loadInstances does through data.attribute(classAttribute).
 */
package discovery;

import java.util.HashMap;

/**
 * Mapping between benchmark dataset names and their class attribute names.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
final class DatasetClassAttributes extends HashMap {

    DatasetClassAttributes() {
        // Keys and values are case-sensitive strings: breast-cancer maps to Class while
        // balance-scale maps to class.
        put("AMPM", "y");
        put("EMMM_S", "y");
        put("EMMM_L", "y");
        put("Periodic2c", "y");
        put("Periodic4c", "y");
        put("climate", "y");
        put("domino", "y");
        put("ecology", "y");
        put("random", "y");
        put("turtle_1234", "y");
        put("turtle_dir", "y");
        put("turtle_udlr", "y");
        put("turtle_xy", "y");
        put("hill_valley", "y");
        // Each _serialize key maps to the same y attribute as its base name above.
        put("climate_serialize", "y");
        put("domino_serialize", "y");
        put("ecology_serialize", "y");
        put("random_serialize", "y");
        put("turtle_1234_serialize", "y");
        put("turtle_dir_serialize", "y");
        put("turtle_udlr_serialize", "y");
        put("turtle_xy_serialize", "y");
        put("hill_valley_serialize", "y");

        // From here on the attribute name varies per dataset, for example num for heart-c,
        // selector for bupa and Type for glass.
        put("balance-scale", "class");
        put("breast-cancer", "Class");
        put("breast-w", "Class");
        put("bupa", "selector");
        put("colic", "surgical_lesion");
        put("credit-a", "class");
        put("credit-g", "class");
        put("diabetes", "class");
        put("glass", "Type");
        put("hayes-roth", "class");
        put("heart-c", "num");
        put("heart-h", "num");
        put("heart-statlog", "class");
        put("hepatitis", "Class");
        put("ionosphere", "class");
        put("iris", "class");
        put("labor", "class");
        put("lymph", "class");
        put("vote", "Class");
        put("wine", "class");
        put("zoo", "type");

        put("cholesterol", "chol");
        put("autoMpg", "class");
        put("auto_price", "price");
        put("breastTumor", "class");
        put("housing", "class");
        put("pyrim", "activity");
        put("sensory", "score");
        put("servo", "class");
        put("forest_fires", "area");
        put("machine", "ERP");
        put("auto93", "class");
        put("autoHorse", "class");
        // autoPrice is a separate key from auto_price and maps to class, not price.
        put("autoPrice", "class");
        put("bodyfat", "class");
        put("cleveland", "num");
        put("hungarian", "num");
        put("meta", "class");
        put("quake", "richter");
        put("stock", "company10");
        put("strike", "volume");
        put("triazines", "activity");
        // Keys are unique, so a repeated put would replace the earlier value instead of adding an
        // entry.
        put("wisconsin", "time");
    }
}
