package discovery;

import com.thoughtworks.xstream.XStream;

public final class ResultsSerializer
{
  private XStream xstream = null;
  
  /** Configures the serializer according to the object type
   * @param inputResults the {@link ResultsTable} object that is
   * to be saved with XStream
   */
  public ResultsSerializer(final ResultsTable inputResults)
  {
    this.xstream = new XStream();
    // The alias makes the XML root element "DiscoveryResults" instead of the fully qualified class
    // name.
    this.xstream.alias("DiscoveryResults", inputResults.getClass());
  }
  
  /** Serializes a {@link ResultsTable} object to an XML {@link String}
   * @param results the object to serialize to XML
   * @return the results object, expressed as XML
   */
  public final String toXml(final ResultsTable results)
  {
    // The alias applies to the class passed to the constructor, so other types serialize under
    // their class names.
    return this.xstream.toXML(results);
  }
}
