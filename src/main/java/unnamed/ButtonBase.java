package unnamed;

import com.qualatec.j2me.mbook.StringUtil;

/**
 * A toggle button: pressing it flips its selected state and then runs its action. Its parts
 * (text, icon) stand side by side; when selected a bar is drawn under them. Attributes
 * "selected" and "enabled".
 */
public class ButtonBase extends ActionButton
{
  private static final Layout LAYOUT = new FlowLayout(true, Alignment.LEFT);

  private boolean selected;

  public ButtonBase(String tag)
  {
    super(tag);
  }

  public boolean setAttribute(String name, String value)
  {
    if ("selected".equals(name))
    {
      setSelected(StringUtil.toBoolean(value));
      return true;
    }
    if ("enabled".equals(name))
    {
      setActive(StringUtil.toBoolean(value));
      return true;
    }
    return super.setAttribute(name, value);
  }

  /**
   * Sets the state as it is, with no group or script involved.
   */
  public void setSelectedState(boolean selected)
  {
    this.selected = selected;
    refresh();
  }

  /**
   * A press (fromUser) or a program call changes the state; subclasses hand a press to their
   * group.
   */
  protected void applySelection(boolean selected, boolean fromUser)
  {
    setSelectedState(selected);
  }

  public final boolean isSelected()
  {
    return selected;
  }

  public final void setSelected(boolean selected)
  {
    // A program call goes through applySelection with fromUser false.
    applySelection(selected, false);
  }

  public boolean performAction()
  {
    // The state flips before the action runs, so the action sees the new state.
    applySelection(!selected, true);
    super.performAction();
    return true;
  }

  public Layout getLayout()
  {
    return LAYOUT;
  }

  protected void paintContent(GraphicsPainter g)
  {
    if (selected)
    {
      Color color = getColor();
      // With no colour the bar is drawn black (0).
      g.setColor(color != null ? color.getValue() : 0);
      Padding margin = getMargin();
      // The bar is 2 px high and sits just above the bottom margin. With height 30 and bottom
      // margin 4 it fills rows 24 and 25.
      g.fillRect(margin.left, getHeight() - margin.bottom - 2, getBorderWidth(), 2);
    }
  }
}
