/*
 * Mutable holder for a text string with a label and three flags.
 */
package discovery;

public final class TextConfig {

    public TextConfig() {
    }
    public String text;
    public String label = null;
    public boolean enabled = true;
    public boolean visible = false;
    public boolean locked = false;
}
