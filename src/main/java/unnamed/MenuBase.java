package unnamed;

/**
 * A list of menu items, one under the other.
 */
public class MenuBase extends Widget
{
  /**
   * One vertical FlowLayout instance is shared by every menu.
   */
  private static final Layout LAYOUT = new FlowLayout(false, Alignment.TOP_LEFT);

  public MenuBase(String tag)
  {
    super(tag);
  }

  public Layout getLayout()
  {
    return LAYOUT;
  }
}
