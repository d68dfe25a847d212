package unnamed;

/**
 * A list of menu items, one under the other.
 */
public class MenuBase extends Widget
{
  private static final ItemListener LAYOUT = new FlowLayout(false, Alignment.TOP_LEFT);

  public MenuBase(String tag)
  {
    super(tag);
  }

  public ItemListener getLayout()
  {
    return LAYOUT;
  }
}
