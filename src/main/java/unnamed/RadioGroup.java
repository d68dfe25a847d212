package unnamed;

/**
 * The parent of radio buttons, one under the other: at most one of them is selected. The pick is
 * passed on as a Binding, which shows the picked button's value elsewhere (ChoiceDialog).
 */
public class RadioGroup extends Widget
{
  /**
   * One vertical FlowLayout instance is shared by every group.
   */
  private static final Layout LAYOUT = new FlowLayout(false, Alignment.TOP_LEFT);

  public RadioGroup()
  {
    this("radiogroup");
  }

  public RadioGroup(String tag)
  {
    super(tag);
  }

  public Layout getLayout()
  {
    return LAYOUT;
  }

  /**
   * The button becomes the selected one and every other button of the group is cleared.
   * 
   * @param button the pressed button
   * @param selected its new state; a press always selects
   */
  public final void updateSelection(RadioButton button, boolean selected)
  {
    // Only direct children are walked; children that are not RadioButtons are left as they are.
    for (Widget child = getFirstChild(); child != null; child = child.nextSibling)
    {
      if (child instanceof RadioButton)
        ((RadioButton)child).setSelected(selected && child == button);
    }
    // A deselect passes a null binding.
    setSelected(selected ? new Binding(button) : null, true);
  }

  /**
   * Takes a new pick; ChoiceRadioGroup also hands it to its dialog.
   */
  public void setSelected(Binding binding, boolean refresh)
  {
    // Here the binding is ignored; only the refresh happens.
    if (refresh)
      refresh();
  }

  /**
   * A new value of the selected button is shown again.
   */
  public final void notifyValueChanged(RadioButton button)
  {
    // Value changes of unselected buttons are ignored, and this path never refreshes.
    if (button.isSelected())
      setSelected(new Binding(button), false);
  }
}
