package discovery;

/**
 * Which attributes filterNames collects: base and/or generated ones, by their visible and enabled
 * flags.
 */
public final class CollectOptions {

    public CollectOptions() {
    }
    public boolean includeBase;
    public boolean includeFeatures;
    public boolean includeHidden;
    public boolean includeVisible;
    public boolean includeClass;
    public boolean includeDisabled;
    public boolean includeEnabled;
}
