/*
 * Turns its text into child TextItem widgets, one per line. It rebuilds them only when the text,
 * the styled flag or the measured width changes. Plain text is broken by wrapText. Styled text is
 * wrapped in a t root element and parsed by XmlParser with a MarkupHandler, which can call back
 * into wrap. setBounds triggers the rebuild when layout skips measuring, and paintChildren draws
 * only the lines that meet the clip.
 */
package unnamed;

import com.qualatec.j2me.mbook.StringUtil;
import com.qualatec.j2me.mbook.XmlParser;
import java.io.ByteArrayInputStream;

/**
 * TextArea 对应的文本编辑类。
 */
public final class TextAreaElement extends StyledText
{
  /**
   * 默认的文本布局。
   */
  private final static Layout defaultLayout = new FlowLayout(false, Alignment.DEFAULT);

  /**
   * TextArea 的文本是否按标记格式解析。
   */
  private boolean styled = false;

  /**
   * TextArea 是否需要重新布局。
   */
  private boolean dirty;

  /**
   * 行间距。
   */
  private Pair spacing;

  /**
   * 最大宽度。
   */
  private int maxWidth = 0;

  /**
   * 构造方法。
   */
  public TextAreaElement()
  {
    super("textarea");
  }

  /**
   * 设置属性的入口。
   * 
   * @param name 属性的名字。
   * @param param 属性的值。
   */
  public boolean setAttribute(String name, String param)
  {
    if ("styled".equals(name))
    {
      this.setStyled(StringUtil.toBoolean(param));
      dirty = true;
      return true;
    }
    else
      return super.setAttribute(name, param);
  }

  /**
   * 设置文本。
   * 
   * @param text 文本
   * @return 文本编辑对象。
   */
  public final StyledText setText(String text)
  {
    super.setText(text);
    dirty = true;
    return this;
  }

  /**
   * 设置 TextArea 的文本是否按标记格式解析。
   * 
   * @param newStyled {@code true} 按标记格式解析
   */
  private void setStyled(boolean newStyled)
  {
    styled = newStyled;
    dirty = true;
  }

  /**
   * 获得默认布局的样式。
   **/
  public final Layout getLayout()
  {
    return defaultLayout;
  }

  /**
   * 按给定宽度重新生成文本行并布局；文本或宽度变了才重新换行。
   */
  public final Size measure(int maxWidth)
  {
    // For example, measure(200) after setText rebuilds the lines, a second measure(200) reuses
    // them, and measure(180) rebuilds them again.
    if (dirty || maxWidth != this.maxWidth)
    {
      // The width is stored before wrapping, because wrapText reads the field and not the
      // argument.
      this.maxWidth = maxWidth;
      dirty = false;
      clearChildren();

      // Null or empty text leaves no lines once clearChildren has run.
      if (text == null || text.length() == 0)
        return super.measure(maxWidth);
      if (styled == false)
      {
        wrapText(text, 0);
        return super.measure(maxWidth);
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("<t>");
      buffer.append(text);
      buffer.append("</t>");
      try
      {
        // The t wrapper gives the markup a single root element, since the text may hold several
        // sibling tags or bare text.
        XmlParser.parse(new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")), "UTF-8", new MarkupHandler(this));
      }
      catch (Exception xe)
      {
        // On a parse error the exception is printed and dirty stays false, so the same text is not
        // parsed again at this width.
        Logger.printError(xe);
        return super.measure(maxWidth);
      }
    }
    return super.measure(maxWidth);
  }

  /**
   * 尺寸固定时布局不测量 TextArea，所以还没换行的文本在这里按给定宽度换行。
   */
  public final void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    if (dirty)
      measure(width);
  }

  public final Pair getSpacing()
  {
    if (spacing == null)
    {
      // The Pair is created on first use and dropped by clearCachedStyle, so the next call makes a
      // fresh zero spacing.
      spacing = new Pair(0, 0);
    }
    return spacing;
  }

  /**
   * 在当前画面上绘制 TextArea 控件，只绘制与裁剪区相交的行。
   */
  protected final void paintChildren(GraphicsPainter g)
  {
    int top = g.getClipY();
    int bottom = top + g.getClipHeight();

    Widget w = getFirstChild();
    while (w != null)
    {
      // A line is painted when its bottom edge is at or below the clip top and its top is above
      // the clip bottom. With a clip starting at y 100 with height 50, a line at y 90 of height 12
      // is drawn, and one at y 150 is not.
      if (w.getY() + w.getHeight() >= top && w.getY() < bottom)
        w.paint(g);
      w = w.nextSibling;
    }
  }

  /**
   * 清理缓存的 TextArea 的属性。
   */
  public final void clearCachedStyle(boolean includeListener)
  {
    spacing = null;
    super.clearCachedStyle(includeListener);
  }

  /**
   * A line that changes does not lay the TextArea out again; only new text or a new width does.
   * 
   * @see Widget#markChildDirty
   */
  public final void markChildDirty(Widget child)
  {

  }

  /**
   * 将 TextArea 文本进行换行：字面的 "\n" 另起一行，超宽时在最后一个空格处换行（没有空格时在字符处）。
   */
  private void wrapText(String text, int defaultFontStyle)
  {
    FontWrapper font = getFont();
    Padding padding = getPadding();
    // Padding is subtracted so that lines are measured against the content width only.
    int width = maxWidth - padding.left - padding.right;
    String lineText = "";
    int i = 0;
    while (i < text.length())
    {
      // The break marker is the two characters backslash and n in the text, not a newline
      // character.
      if (text.startsWith("\\n", i))
      {
        addLine(lineText, defaultFontStyle);
        i += 2;
        lineText = "";
        continue;
      }
      char c = text.charAt(i);
      // A line always takes its first character, so a width under one character still ends.
      if (lineText.length() > 0 && font.getStringWidth(lineText + c) > width)
      {
        // Example: when "ab cd" fits but "ab cde" does not, "ab" becomes a line and "cd" is
        // carried over. i is not advanced, so e is tried again against the shorter line.
        int space = lineText.lastIndexOf(' ');
        // When the line has no space after its first character, or the overflowing character is
        // itself a space, the whole current line is emitted.
        if (space > 0 && c != ' ')
        {
          addLine(lineText.substring(0, space), defaultFontStyle);
          lineText = lineText.substring(space + 1);
        }
        else
        {
          addLine(lineText, defaultFontStyle);
          lineText = "";
        }
        // the space at a break is dropped
        if (c == ' ')
          i++;
        continue;
      }
      lineText = lineText + c;
      i++;
    }
    if (lineText.length() > 0)
      addLine(lineText, defaultFontStyle);
  }

  private void addLine(String lineText, int defaultFontStyle)
  {
    StyledText lastLine = new TextItem();
    lastLine.setText(lineText);
    // The plain path passes 0, so its lines keep TextItem's own default font style.
    if (defaultFontStyle != 0)
    {
      lastLine.setDefaultFontStyle(defaultFontStyle);
    }
    this.addChild(lastLine);
  }

  /**
   * 虚拟机调用接口。
   * 
   * @see unnamed.StyledText#invoke
   */
  public final Object invoke(String method, Object[] args)
  {
    if (method == null)
      return null;
    // boolean setAttribute(String name,String value)
    if ("setAttribute".equals(method) && args != null && args.length == 2)
      return new Boolean(setAttribute((String)args[0], (String)args[1]));
    // boolean isStyled()
    if ("isStyled".equals(method))
      return new Boolean(styled);
    // void setStyled(boolean newStyled)
    if ("setStyled".equals(method) && args != null && args.length == 1)
    {
      setStyled(((Boolean)args[0]).booleanValue());
      return null;
    }
    // Widget setText(String text)
    if ("setText".equals(method) && args != null && args.length == 1)
      return setText((String)args[0]);
    return super.invoke(method, args);
  }

  /**
   * 供标记解析处理器对指定 TextArea 的文本进行换行。
   */
  static void wrap(TextAreaElement textArea, String text, int defaultFontStyle)
  {
    textArea.wrapText(text, defaultFontStyle);
  }

}
