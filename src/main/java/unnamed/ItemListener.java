package unnamed;

// 一个项目监听器
public interface ItemListener
{
    /**
     * Called on property changes, with the affected area.
     */
    public void onChange(Widget item, int property, Size area);

    public void onRemove(Widget item);
}
