package unnamed;

/**
 * The tab container (tag "tabs"): its TabPanel children are the pages, their buttons stand in a
 * row on top, and only the selected page shows. A press on a button selects its page.
 */
public final class ButtonGroup extends Widget
{
  private static final Layout LAYOUT = new FlowLayout(false, Alignment.TOP_LEFT);

  private static final Layout BAR_LAYOUT = new FlowLayout(true, Alignment.LEFT);

  /** The row of tab buttons. */
  private final Widget bar;

  private TabPanel selected;

  public ButtonGroup()
  {
    super("tabs");
    bar = new Widget("tabbar")
    {
      public Layout getLayout()
      {
        return BAR_LAYOUT;
      }
    };
    addChild(bar);
  }

  public final Layout getLayout()
  {
    return LAYOUT;
  }

  /**
   * A new page puts its button in the row; it shows if it is selected, or if it is the first
   * enabled page.
   */
  protected final void onChildAdded(Widget child)
  {
    if (child instanceof TabPanel)
    {
      TabPanel panel = (TabPanel)child;
      bar.addChild(panel.getButton());
      // The first enabled page is shown until a later page marked selected replaces it. Every
      // other page is hidden.
      if (panel.isSelected() || (selected == null && panel.isEnabled()))
        select(panel);
      else
        panel.setVisible(false);
    }
  }

  public final Object getSelected()
  {
    return selected;
  }

  /**
   * Hides the old page and shows the new one; each gets its onunselect / onselect. Null leaves no
   * page selected.
   */
  public final void select(TabPanel panel)
  {
    // Selecting the current page again fires no callbacks and does not refresh.
    if (panel == selected)
      return;
    TabPanel old = selected;
    // The field is set before the callbacks, so they already see the new page.
    selected = panel;
    if (old != null)
    {
      old.setVisible(false);
      old.updateSelection(false, false);
    }
    if (panel != null)
    {
      panel.setVisible(true);
      panel.updateSelection(true, false);
    }
    refresh();
  }

  /**
   * Selects the next enabled page after the selected one, wrapping round; with none the selection
   * stays.
   */
  public final void selectNext()
  {
    // The bar is the first child, so starting from it begins at the first page. Wrapping back to
    // the bar skips it because it is not a TabPanel.
    Widget start = selected != null ? selected : bar;
    Widget child = start;
    do
    {
      child = child.nextSibling != null ? child.nextSibling : bar;
      if (child instanceof TabPanel && ((TabPanel)child).isEnabled())
      {
        select((TabPanel)child);
        return;
      }
    }
    while (child != start);
  }

  /**
   * Leaves no page selected.
   * 
   * @param hide whether the old page is hidden
   * @param notify whether the old page gets its onunselect
   */
  public final void deselect(boolean hide, boolean notify)
  {
    TabPanel old = selected;
    selected = null;
    if (old != null)
    {
      if (hide)
        old.setVisible(false);
      if (notify)
        old.updateSelection(false, false);
      // Refresh only when a page was actually deselected.
      refresh();
    }
  }

  public final void onTabClicked(TabPanel panel)
  {
    // A click on a disabled page is ignored.
    if (panel.isEnabled())
      select(panel);
  }
}
