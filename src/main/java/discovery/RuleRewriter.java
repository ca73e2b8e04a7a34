package discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Rewrites rules for transform/nominal mapping according to defined mappings */
public final class RuleRewriter
{
  public Map   firstMappings  = new HashMap();
  public Map   secondMappings = new HashMap();
  public String[] firstKeys      = null;
  public String[] secondKeys     = null;

  /** Rewrites rules by applying both sets of replacements
   * @param inputRule the rule before transform
   * @return the rule with all transforms applied (if any)
   */
  public final String rewriteRule(final String inputRule)
  {
    // The passes run first then second, so the second mappings see the output of the first.
    String rewritten = inputRule;

    rewritten = DiscoveryUtils.applyReplacements(rewritten, this.firstKeys, this.firstMappings);
    rewritten = DiscoveryUtils.applyReplacements(rewritten, this.secondKeys, this.secondMappings);

    // Diagnostic only: with verbose on and a "div(" in the result, both mapping tables are dumped.
    // The returned rule is unaffected.
    if (MainDiscovery.verbose && rewritten.contains("div("))
    {
      MainDiscovery.printOut("^^^^^^^^^^^^^^^^^^^^^^^^^");
      MainDiscovery.printOut("????? " + inputRule + " => " + rewritten);

      final ArrayList m1 = DiscoveryUtils.joinEntries(this.firstMappings, " => ");
      final ArrayList m2 = DiscoveryUtils.joinEntries(this.secondMappings, " => ");

      MainDiscovery.printOut("------- R1 ---------");

      for (final String thisRule : (ArrayList<String>) m1)
      {
        MainDiscovery.printOut(thisRule);
      }

      MainDiscovery.printOut("------- R2 ---------");

      for (final String thisRule : (ArrayList<String>) m2)
      {
        MainDiscovery.printOut(thisRule);
      }

      MainDiscovery.printOut("^^^^^^^^^^^^^^^^^^^^^^^^^");
    }

    return rewritten;
  }
}
