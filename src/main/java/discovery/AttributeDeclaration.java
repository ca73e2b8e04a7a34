package discovery;

import java.util.HashMap;
import java.util.Map;

public final class AttributeDeclaration
{
  public String        attributeName;
  public boolean       isNumeric        = true;
  public boolean       isVector         = false;
  public String[]      nominalValues    = null;
  Map           valueIndexes     = null;

  /* to initialize the associated {@link AttributeDeclaration}, we need to create the
   * mapping from values to numerical indexes of the values (assumed = index + 1).
   */
  public AttributeDeclaration(final String inputLine)
  {
    final String lowerCaseLine = inputLine.toLowerCase();
    // The vector flag is set case-insensitively, from the end of the whole line.
    this.isVector = lowerCaseLine.endsWith("vector");

    // The line must begin with the "@attribute" prefix. A fixed count of characters is cut off
    // without checking them.
    String attrLine = inputLine.substring("@attribute".length()).trim();

    final int firstSpaceIdx = attrLine.indexOf(" ");
    final int firstTabIdx = attrLine.indexOf("\t");

    int splitIdx = firstSpaceIdx;
    // The name ends at the first space or tab, whichever comes first. A tab wins when there is no
    // space. The name must be followed by one of the two.
    if (firstSpaceIdx == -1 || firstTabIdx >= 0 && firstTabIdx < firstSpaceIdx)
    {
      splitIdx = firstTabIdx;
    }

    // get {name}
    this.attributeName = attrLine.substring(0, splitIdx).trim();

    // deal with nominally valued attributes, e.g. {A,B,C}
    final int startCurlyIdx = attrLine.indexOf("{");
    final int finalCurlyIdx = attrLine.indexOf("}");

    // Both braces are needed. Without them the attribute stays numeric and nominalValues stays
    // null.
    if (startCurlyIdx >= 0 && finalCurlyIdx >= 0)
    {
      final String rawNominalValues = attrLine.substring(startCurlyIdx + 1, finalCurlyIdx);
      // Only spaces are stripped, so "{a, b}" yields "a" and "b".
      final String cleanedValues = DiscoveryUtils.replaceText(rawNominalValues, " ", "");

      this.isNumeric = false;
      this.nominalValues = cleanedValues.split(",");
      this.valueIndexes = new HashMap();

      for (int i = 1; i <= this.nominalValues.length; i++)
      {
        // The index is the position plus one: {red,green,blue} maps red=1, green=2, blue=3. A
        // duplicated value keeps the index of its last occurrence.
        this.valueIndexes.put(this.nominalValues[i - 1], i);
      }
    }
  }

  /** Construct an "index" version of the values declaration, e.g. for a set of nominal values:
   * <pre>{red,green,blue} -&gt; {1,2,3}</pre>
   * @return the index version of the values declaration
   */
  public final String formatIndexSpec()
  {
    // For nominal attributes only, because nominalValues is null for numeric ones.
    final StringBuilder spec = new StringBuilder();
    spec.append("{");
    for (int i = 1; i <= this.nominalValues.length; i++)
    {
      if (i > 1)
      {
        spec.append(",");
      }
      spec.append(String.valueOf(i));
    }
    spec.append("}");
    return spec.toString();
  }

  /** Maps a ";"-separated list of nominal values to their indexes ("?" for unknown values);
   * numeric attributes return the values unchanged.
   * @param values the ";"-separated values
   * @return the ";"-separated indexes
   */
  String toIndexValues(final String values)
  {
    if (this.isNumeric)
    {
      return values;
    }

    final StringBuilder indexes = new StringBuilder();
    // Any value that is not a declared nominal value becomes "?". The output keeps one entry per
    // input value.
    for (final String value : values.split(";"))
    {
      final Object index = this.valueIndexes.get(value);
      String indexText;
      if (index == null)
      {
        indexText = "?";
      }
      else
      {
        indexText = String.valueOf(((Integer) index).intValue());
      }

      if (indexes.length() > 0)
      {
        indexes.append(";");
      }
      indexes.append(indexText);
    }
    return indexes.toString();
  }

  /** Lists each nominal value with its index, e.g. "red=1", joined by the given separator
   * @param separator the text placed between entries
   * @return the value-to-index listing (empty for numeric attributes)
   */
  String describeIndexes(final String separator)
  {
    final StringBuilder description = new StringBuilder();
    if (this.nominalValues != null)
    {
      for (int i = 0; i < this.nominalValues.length; i++)
      {
        if (i > 0)
        {
          description.append(separator);
        }
        description.append(this.nominalValues[i] + "=" + (i + 1));
      }
    }
    return description.toString();
  }

}
