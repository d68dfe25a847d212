package unnamed;

// 容器的布局（Widget.getLayout）
public interface Layout
{
    /**
     * Measure pass: writes into size the size the container needs at the given width; no child
     * is moved.
     */
    public void measure(Widget container, int width, Size size);

    /**
     * Placement pass: sets the bounds of the container's visible children in its current size.
     */
    public void layout(Widget container);
}
