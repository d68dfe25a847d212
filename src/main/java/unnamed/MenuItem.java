/*
 * A list item that runs the inherited action and then, when its parent is a PopupMenu, closes the
 * whole menu tree through that menu's owner.
 */
package unnamed;

public class MenuItem extends ListItem
{
    public MenuItem()
    {
        this("menuitem");
    }

    public MenuItem(String value)
    {
        super(value);
    }

    /**
     * 执行动作。
     * 
     * @return 动作是否成功执行。
     */
    public boolean performAction()
    {
        // The parent is read before the inherited action, so the check below uses the parent as it
        // was when the action began.
        Widget parent = this.parent;

        super.performAction();

        if (parent != null && parent instanceof PopupMenu)
        {
            PopupMenu menu = (PopupMenu) parent;
            
            menu.owner.hideMenuTree();
        }

        return true;
    }
}
