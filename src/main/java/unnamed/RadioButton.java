/*
 * A selectable button whose value is also its shown text, and which hands selection over to a
 * RadioGroup parent when it has one. setValue creates the TextItem child on first use and notifies
 * the group of every change. Selection through setSelectedState or the "setSelected" script call
 * goes to the group when there is one, while a call with fromUser false sets the button's own
 * state. invoke dispatches script calls by name and falls back to ButtonBase.
 */
package unnamed;

public final class RadioButton extends ButtonBase {
    private String value;
    private TextItem label;

    public RadioButton() {
        super("radiobutton");
    }

    /**
     * Only the "value" key is handled here; every other key goes to ButtonBase, and the result
     * says whether the key was taken.
     */
    public final boolean setAttribute(String key, String value) {
        if ("value".equals(key)) {
            this.setValue(value);
            return true;
        } else {
            return super.setAttribute(key, value);
        }
    }
    
    public final Object getAttribute(String key) {
        return "value".equals(key) ? this.value : super.getAttribute(key);
    }

    public final void setSelectedState(boolean selected) {
        this.applySelection(selected, true);
    }

    protected final void applySelection(boolean selected, boolean fromUser) {
        // With a RadioGroup parent the group receives this button and the button's own state is
        // not set here; without a group the state is set directly.
        if (fromUser) {
            RadioGroup group = this.getRadioGroup();
            if (group != null) {
                group.updateSelection(this, true);
                return;
            }

            super.setSelectedState(selected);
        } else {
            super.setSelectedState(selected);
        }
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * The value is also the button's text. The group is told about every value change so it can
     * update itself.
     */
    private void setValue(String value) {
        this.value = value;
        // The label is created on the first value, so a button that never gets a value has no text
        // child.
        if (this.label == null) {
            this.label = new TextItem();
            this.addChild(this.label);
        }
        this.label.setText(value);
        RadioGroup group = this.getRadioGroup();
        if (group != null) {
            group.notifyValueChanged(this);
        }

    }

    /**
     * Only the direct parent counts; a button nested deeper inside a group has no group.
     */
    private RadioGroup getRadioGroup() {
        return this.parent instanceof RadioGroup ? (RadioGroup) this.parent : null;
    }

    public final Object invoke(String method, Object[] args) {
        // A null name gives null. Argument counts are checked but the types are cast, so a wrong
        // type throws ClassCastException.
        if (method == null) {
            return null;
        } else if ("setAttribute".equals(method) && args != null && args.length == 2) {
            return new Boolean(this.setAttribute((String) args[0], (String) args[1]));
        } else if ("getAttribute".equals(method) && args != null && args.length == 1) {
            return this.getAttribute((String) args[0]);
        } else if ("getValue".equals(method)) {
            return this.value;
        } else if ("setValue".equals(method) && args != null && args.length == 1) {
            this.setValue((String) args[0]);
            return null;
        } else if ("setSelected".equals(method) && args != null && args.length == 1) {
            // Script selection takes the user path, so a group decides the outcome.
            this.applySelection(((Boolean) args[0]).booleanValue(), true);
            return null;
        } else {
            return "getRadioGroup".equals(method) ? this.getRadioGroup() : super.invoke(method, args);
        }
    }
}
