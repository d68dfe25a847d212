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
  private final static ItemListener defaultStyle = new TextLayout(Alignment.DEFAULT);

  /**
   * TextArea 的文本是否按标记格式解析。
   */
  private boolean styled = false;

  /**
   * TextArea 是否需要重新布局。
   */
  private boolean dirty;

  /**
   * 优选尺寸。
   */
  private Pair preferredSize;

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
  public final ItemListener getStyle()
  {
    return defaultStyle;
  }

  /**
   * 按给定宽度重新生成文本行并布局。
   */
  public final LayoutCell layout(int maxWidth)
  {
    if (dirty)
    {
      this.maxWidth = maxWidth;
      dirty = false;
      clearChildren();

      if (text == null || text.length() == 0)
        return super.layout(maxWidth);
      if (styled == false)
      {
        wrapText(text, 0);
        return super.layout(maxWidth);
      }
      StringBuffer buffer = new StringBuffer();
      buffer.append("<t>");
      buffer.append(text);
      buffer.append("</t>");
      try
      {
        XmlParser.parse(new ByteArrayInputStream(buffer.toString().getBytes("UTF-8")), "UTF-8", new MarkupHandler(this));
      }
      catch (Exception xe)
      {
        Logger.getInstance().printError(xe);
        return super.layout(maxWidth);
      }
    }
    return super.layout(maxWidth);
  }

  public final Pair getPreferredSize()
  {
    if (preferredSize == null)
    {
      preferredSize = new Pair(0, 0);
    }
    return preferredSize;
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
      if (w.getY() + w.getHeight() >= top && w.getY() < bottom)
        w.paint(g);
      w = w.next;
    }
  }

  /**
   * 清理缓存的 TextArea 的属性。
   */
  public final void clearCachedStyle(boolean includeListener)
  {
    preferredSize = null;
    super.clearCachedStyle(includeListener);
  }

  /**
   * @see Widget#onChildChanged
   */
  protected final void onChildChanged(Widget child, boolean dirty)
  {

  }

  /**
   * 将 TextArea 文本进行换行。
   */
  private void wrapText(String text, int defaultFontStyle)
  {
    FontWrapper font = getFont();
    String lineText = "";
    StyledText lastLine;
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n')
      {
        lastLine = new TextItem();
        lastLine.setText(lineText);
        if (defaultFontStyle != 0)
        {
          lastLine.setDefaultFontStyle(defaultFontStyle);
        }
        this.addChild(lastLine);
        i += 2;
        lineText = "";
      }
      lineText = lineText + text.charAt(i);
      int textWidth = font.getStringWidth(lineText);
      if (textWidth > maxWidth)
      {
        lineText = lineText.substring(0, lineText.length() - 1) + " ";
        lastLine = new TextItem();
        lastLine.setText(lineText);
        if (defaultFontStyle != 0)
        {
          lastLine.setDefaultFontStyle(defaultFontStyle);
        }
        this.addChild(lastLine);
        lineText = "";
        i--;
      }
      else if (i == text.length() - 1)
      {
        lastLine = new TextItem();
        lastLine.setText(lineText);
        if (defaultFontStyle != 0)
        {
          lastLine.setDefaultFontStyle(defaultFontStyle);
        }
        this.addChild(lastLine);

      }
    }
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
      setStyled(((Boolean)args[0]).booleanValue());
    // Widget setText(String text)
    else if ("setText".equals(method) && args != null && args.length == 1)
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
