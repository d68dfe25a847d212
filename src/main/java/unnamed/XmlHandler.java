package unnamed;

import java.util.Hashtable;

public abstract interface XmlHandler
{
  /**
   * What XmlParser reports: start tags, end tags, text and the end of the document.
   */
  public abstract void characters(String text, boolean cdata);

  public abstract void endElement(String tag);

  public abstract void endDocument();

  /**
   * The attribute table is a raw Hashtable; this interface does not fix its key and value types.
   */
  public abstract void startElement(String tag, Hashtable attributes);
}
