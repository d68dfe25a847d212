/*
 * Represents one tab page. The tabitem element's label, icon, enabled and selected attributes are
 * forwarded to an owned TabItemButton, which holds the enabled and selected state that isEnabled
 * and isSelected read back. When attached under a ButtonGroup, the panel remembers that group and
 * coordinates enabled and selected changes with it. Selection changes that actually flip the
 * button run the onselect or onunselect script through ActionDispatcher. Scripts reach the same
 * operations by name through invoke.
 */
package unnamed;

import com.qualatec.j2me.mbook.StringUtil;

/**
 * TAB 面板
 * 
 */
public final class TabPanel extends Widget
{
  /**
   * 缺省 LAYOUT
   */
  private final static Layout defaultLayout = GridLayout.instance;

  /**
   * TabItem 的 label
   */
  private String label;

  /**
   * TabItem 的图标
   */
  private String icon;

  /**
   * TabItem 所属的按钮组
   */
  private ButtonGroup group;

  /**
   * TabPanel 对应的 Tab 按钮
   */
  private final TabItemButton button = new TabItemButton(this);

  /**
   * TabItem 的焦点管理器
   */
  private final FocusManager focusManager = new FocusManager(this, false);

  /**
   * TabItem 的 onselect 事件
   */
  private String onSelectScript;

  /**
   * TabItem 的 onunselect 事件
   */
  private String onUnselectScript;

  /**
   * 构造器
   */
  public TabPanel()
  {
    super("tabitem");
  }

  /**
   * 设置属性的入口。
   * 
   * @param name 属性的名字。
   * @param param 属性的值。
   */
  public boolean setAttribute(String name, String param)
  {
    if ("label".equals(name))
    {
      setLabel(param);
      return true;
    }
    else if ("icon".equals(name))
    {
      setIcon(param);
      return true;
    }
    else if ("enabled".equals(name))
    {
      setEnabled(StringUtil.toBoolean(param));
      return true;
    }
    else if ("selected".equals(name))
    {
      setSelected(StringUtil.toBoolean(param));
      return true;
    }
    else if ("onselect".equals(name))
    {
      onSelectScript = param;
      return true;
    }
    else if ("onunselect".equals(name))
    {
      onUnselectScript = param;
      return true;
    }
    else
      return super.setAttribute(name, param);
  }

  /**
   * 根据 id 获得子 Widget。
   * 
   * @param id 子 Widget 的 id。
   * 
   * @see Widget#findWidget
   */
  public final Widget findWidget(String id)
  {
    // The id tabitembutton is reserved, and resolves to this panel's own button before any child
    // lookup.
    if ("tabitembutton".equals(id))
      return button;
    else
      return super.findWidget(id);
  }

  public final FocusManager getFocusManager()
  {
    return focusManager;
  }

  public final LayoutData getLayoutData()
  {
    return LayoutModel.DEFAULT_BOUNDS;
  }

  protected final Object getProperty(String name)
  {
    // Every TabPanel lays out its children with the shared GridLayout instance.
    if ("layout".equals(name))
      return defaultLayout;
    return super.getProperty(name);
  }

  /**
   * 获得 Tab 按钮。
   * 
   * @return Tab 按钮
   */
  public final TabItemButton getButton()
  {
    return button;
  }

  /**
   * 设置 TabItem 的 label
   */
  private void setLabel(String label)
  {
    // The value is also kept in label, so that invoke can return it for getLabel.
    if (null != button)
    {
      button.setLabel(label);
    }
    this.label = label;
  }

  /**
   * 设置 TabItem 的图标
   */
  private void setIcon(String icon)
  {
    if (null != button)
    {
      button.setBadge(icon);
    }
    this.icon = icon;
  }

  /**
   * 获得 TabItem 是否可用。
   * 
   * @return {@code true} 可用
   * 
   * @see TabItemButton#isActive
   */
  public final boolean isEnabled()
  {
    return button.isActive();
  }

  /**
   * 设置 TabItem 是否可用。
   * 
   * @param enable {@code true} 可用
   * 
   * @see TabItemButton#setActive
   */
  private void setEnabled(boolean enable)
  {
    button.setActive(enable);
    // Disabling the selected tab moves the group's selection on with selectNext. If the group
    // still reports this tab afterwards, the selection is cleared. Enabling a tab selects it only
    // when the group has no selection yet.
    if (null != group)
    {
      if (enable)
      {
        if (null == group.getSelected())
        {
          group.select(this);
        }
      }
      else
      {
        if (group.getSelected() == this)
        {
          group.selectNext();
          if (group.getSelected() == this)
          {
            group.select(null);
          }
        }
      }
    }
  }

  /**
   * 获得 TabItem 是否处于选中状态。
   * 
   * @return {@code true} 处于选中状态
   * 
   * @see #updateSelection(boolean, boolean)
   * @see TabItemButton#isSelected
   */
  public final boolean isSelected()
  {
    return button.isSelected();
  }

  /**
   * 设置 TabItem 是否处于选中状态。
   * 
   * @param select {@code true} 处于选中状态
   * 
   * @see #updateSelection(boolean, boolean)
   * @see TabItemButton#setSelected(boolean)
   * @see ButtonGroup#select(TabPanel)
   * @see ButtonGroup#deselect(boolean,boolean)
   */
  private void setSelected(boolean select)
  {
    boolean old = isSelected();
    // Setting the current value again does nothing, so a repeated selected attribute runs no
    // script.
    if (select != old)
    {
      updateSelection(select,true);
    }
  }

  /**
   * 更新 TabItem 的选择状态。
   * 
   * @see #setSelected(boolean)
   * @see ButtonGroup#select(TabPanel)
   */
  protected final void updateSelection(boolean select,boolean updateGroup)
  {
    // With updateGroup, the group is told first. isSelected is read afterwards, so if the group
    // call has already changed the button, nothing more happens here and no script is dispatched
    // from this call.
    if (updateGroup && null != group)
    {
      if (select)
      {
        group.select(this);
      }
      else
      {
        group.deselect(true,true);
      }
    }
    boolean oldSelected = isSelected();
    if (select != oldSelected)
    {
      button.setSelected(select);

      // Scripts run only when the button's state actually changes, with this panel as the action's
      // source.
      if (select && null != onSelectScript)
      {
        ActionDispatcher.dispatch(ActionDispatcher.createAction(onSelectScript,this));
      }
      else if (!select && null != onUnselectScript)
      {
        ActionDispatcher.dispatch(ActionDispatcher.createAction(onUnselectScript,this));
      }
    }
  }

  protected final void updateMenu()
  {
    super.updateMenu();

    // Adjust focus when it's needed.
    Widget active = focusManager.getFocusedItem();
    // Focus is cleared when nothing is focused, or when the focused widget can no longer take
    // focus.
    if (null == active || (null != active && false == active.isFocusable()))
    {
      focusManager.clearFocusAndRefresh();
    }
  }

  /**
   * 加入 ButtonGroup 时记住所属的按钮组。
   */
  protected final void initialize(Widget parent)
  {
    // Any other parent leaves group unchanged, so a panel outside a ButtonGroup skips all group
    // coordination.
    if (parent instanceof ButtonGroup)
    {
      group = (ButtonGroup)parent;
    }
  }

  protected final void onDetached(Widget parent)
  {
    if (null != button)
    {
      // Detaching releases the button and forgets the group, so later state changes no longer
      // touch the old group.
      button.release();
    }
    group = null;
  }

  /**
   * 虚拟机调用接口
   */
  public final Object invoke(String method, Object[] args)
  {
    if (null == method)
    {
      return null;
    }
    if ("setAttribute".equals(method) && null != args && args.length == 2)
    {
      return new Boolean(setAttribute((String)args[0], (String)args[1]));
    }
    else if ("getButton".equals(method))
    {
      return button;
    }
    else if ("getLabel".equals(method))
    {
      return label;
    }
    else if ("setLabel".equals(method) && null != args && args.length == 1)
    {
      // Setter branches fall through to the final return null. Boolean arguments must be
      // java.lang.Boolean, or the cast throws ClassCastException.
      setLabel((String)args[0]);
    }
    else if ("getIcon".equals(method))
    {
      return icon;
    }
    else if ("setIcon".equals(method) && null != args && args.length == 1)
    {
      setIcon((String)args[0]);
    }
    else if ("isEnabled".equals(method))
    {
      return new Boolean(button.isActive());
    }
    else if ("setEnabled".equals(method) && null != args && args.length == 1)
    {
      setEnabled(((Boolean)args[0]).booleanValue());
    }
    else if ("isSelected".equals(method))
    {
      return new Boolean(button.isSelected());
    }
    else if ("setSelected".equals(method) && null != args && args.length == 1)
    {
      setSelected(((Boolean)args[0]).booleanValue());
    }
    else if ("setOnSelect".equals(method)&& null != args && args.length == 1)
    {
      onSelectScript = (String)args[0];
    }
    else if ("setOnUnselect".equals(method)&& null != args && args.length == 1)
    {
      onUnselectScript = (String)args[0];
    }
    else
      return super.invoke(method, args);
    return null;
  }

  /**
   * Returns null when the panel has no ButtonGroup parent or has been detached.
   */
  static ButtonGroup getGroup(TabPanel t)
  {
    return t.group;
  }
}
