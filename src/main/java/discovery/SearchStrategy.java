package discovery;

/** search strategies to be used for the subject selection (preliminary steps of discovery for minimal set of vars)
 */
public enum SearchStrategy
{
  /**
   * None reuses the first candidate and its score instead of building a variant.
   */
  None,
  ReverseOrder,
  HillClimbing,
  Diminution,
  FoldVariance
}
