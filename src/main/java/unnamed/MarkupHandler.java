package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.Font;

/**
 * Turns the styled text of a TextArea into lines: each run of text between tags is wrapped in the
 * font style of the tags around it. &lt;b&gt; is bold, &lt;i&gt; italic, &lt;u&gt; underlined;
 * nested tags add up, other tags change nothing.
 */
final class MarkupHandler implements XmlHandler
{
  private final TextAreaElement area;

  /** The style in force before each open tag. */
  private final Stack outer = new Stack();

  private int style;

  MarkupHandler(TextAreaElement area)
  {
    this.area = area;
  }

  public final void startElement(String tag, Hashtable attributes)
  {
    // Every open tag pushes, known or not, so each end tag restores the matching style.
    outer.push(new Integer(style));
    if ("b".equals(tag))
      style |= Font.STYLE_BOLD;
    else if ("i".equals(tag))
      style |= Font.STYLE_ITALIC;
    else if ("u".equals(tag))
      style |= Font.STYLE_UNDERLINED;
  }

  public final void endElement(String tag)
  {
    // The empty check makes unmatched end tags harmless.
    if (!outer.empty())
      style = ((Integer)outer.pop()).intValue();
  }

  public final void characters(String text, boolean whitespace)
  {
    // Runs of only whitespace are dropped; other text is wrapped untrimmed in the style in force.
    if (text != null && text.trim().length() > 0)
      TextAreaElement.wrap(area, text, style);
  }

  public final void endDocument()
  {
  }
}
