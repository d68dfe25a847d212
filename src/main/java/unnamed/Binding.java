package unnamed;

/**
 * A picked radio button as another widget shows it: the button's value as a text. The choice
 * container shows it in place of the "please select" text.
 */
final class Binding extends Widget
{
  Binding(RadioButton source)
  {
    super("binding");
    // The text is the source's value at construction time.
    addChild(new TextItem().setText(source.getValue()));
  }

  public final Layout getLayout()
  {
    return AlignLayout.INSTANCE;
  }
}
