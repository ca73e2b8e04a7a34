/*
 * Holds a label and a value string plus an attribute map; both constructors start from empty
 * strings and a new HashMap.
 */
package discovery;

import java.util.HashMap;
import java.util.Map;

/**
 * A value with a label and arbitrary attributes.
 */
public final class LabeledValue {

    public LabeledValue() {
        label = "";
        value = "";
        attributes = new HashMap();
    }

    /**
     * The two-argument form stores its arguments as given, including null.
     */
    public LabeledValue(final String label, final String value) {
        this.label = "";
        this.value = "";
        attributes = new HashMap();
        this.label = label;
        this.value = value;
    }

    public String label;
    public String value;
    public Map attributes;
}
