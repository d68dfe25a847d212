package unnamed;

// 一个项目监听器：容器的布局（Widget.getLayout）
public interface ItemListener
{
    /**
     * Measure pass: writes into area the size the container needs at the given width; no child
     * is moved.
     */
    public void onChange(Widget item, int property, Size area);

    /**
     * Placement pass: sets the bounds of the container's visible children in its current size.
     */
    public void onRemove(Widget item);
}
