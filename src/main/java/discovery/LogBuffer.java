package discovery;

/** trivial class to keep track of a (dual) output logs for a single generational run
 */
public final class LogBuffer
{       
    public StringBuilder primaryLog = new StringBuilder();
    public StringBuilder secondaryLog = new StringBuilder();

    /**
     * Each line goes to both logs with a trailing newline, so the two stay in step.
     */
    public final void appendLine(final String text)
    {
        this.primaryLog.append(text);
        this.primaryLog.append("\n");

        this.secondaryLog.append(text);
        this.secondaryLog.append("\n");
    }
}
