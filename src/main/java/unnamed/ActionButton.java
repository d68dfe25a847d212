package unnamed;

/**
 * 可产生事件的按钮
 **/
public class ActionButton extends BaseElement
{
  /**
   * 按钮onaction属性
   **/
  private String onAction;

  /**
   * 构造方法，XML 的 button 标签
   **/
  public ActionButton()
  {
    this("button");
  }

  /**
   * 构造方法
   * 
   * @param name button类型
   **/
  public ActionButton(String name)
  {
    super(name);
  }

  /**
   * @see BaseElement#setAttribute
   **/
  public boolean setAttribute(String name, String param)
  {
    if ("onaction".equals(name))
    {
      setOnAction(param);
      return true;
    }
    else
    {
      return super.setAttribute(name, param);
    }
  }

  /**
   * 设置onaction属性
   * 
   * @param action onaction属性对应的脚本
   **/
  public final void setOnAction(String action)
  {
    onAction = action;
  }

  /**
   * 处理按键事件：按下 FIRE 产生 action
   * 
   * @returns 是否消费了该事件
   **/
  public final boolean handleKey(byte type, int keyCode)
  {
    // Only key event type 10 on FIRE fires the action; everything else returns false.
    if (isActive() && (keyCode == GameCanvas.KEY_FIRE) && (type == 10))
    {
      return performAction();
    }
    else
    {
      return false;
    }
  }

  /**
   * 处理指针事件：抬起时产生 action
   * 
   * @see BaseElement#handleEvent(byte, int, int)
   **/
  public final boolean handleEvent(byte type, int x, int y)
  {
    // Buttons other than menu items fire on type 21 only. After a drag they fire only if released
    // inside; otherwise the event falls through to the end.
    if (isActive() && (type == 21) && !(this instanceof MenuItem))
    {
      if (!wasDragged())
      {
        boolean actionFired = super.handleEvent(type, x, y);
        // performAction is evaluated first, so the action runs even when the superclass already
        // consumed the event.
        if (performAction() || actionFired)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      else
      {
        if (isReleasedInside())
        {
          boolean actionFired = super.handleEvent(type, x, y);
          if (performAction() || actionFired)
          {
            return true;
          }
          else
          {
            return false;
          }
        }
      }
    }
    else if (isActive() && ((type == 21) || (type == 23)) && (this instanceof MenuItem))
    {
      // Menu items fire on type 21 or 23, with no drag check.
      boolean actionFired = super.handleEvent(type, x, y);
      if (performAction() || actionFired)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    if (((type == 20) || (type == 22)) && (parent != null))
    {
      // An enclosing scroll pane sees the press and the drag too, so a list scrolls when it is
      // dragged by one of its items.
      parent.handleEvent(type, x, y);
    }
    return super.handleEvent(type, x, y);
  }

  /**
   * 产生相应的action：按下 FIRE、在按钮上抬起指针或按软键时调用
   **/
  public boolean performAction()
  {
    // With no onaction attribute nothing is dispatched, and the event counts as not consumed.
    if (onAction != null)
    {
      ActionDispatcher.dispatch(ActionDispatcher.createAction(onAction, this));
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 虚拟机调用接口
   * 
   * @see Widget#invoke SupportedMethod: <BR>
   *      <LI><B><A HREF=#setAttribute>boolean setAttribute(String,String) <BR>
   *      <LI><B><A HREF=#getOnAction>String getOnAction()</A></B><BR>
   *      <LI><B><A HREF=#setOnAction>void setOnAction(String)</A></B><BR>
   **/
  public Object invoke(String method, Object[] args)
  {
    if (method == null)
    {
      return null;
    }
    // boolean setAttribute(String name,String value)
    if ("setAttribute".equals(method) && (args != null) && (args.length == 2))
    {
      return new Boolean(setAttribute((String)args[0], (String)args[1]));
    }
    // String getOnAction()
    else if ("getOnAction".equals(method))
    {
      return onAction;
    }
    // void setOnAction(String action)
    else if ("setOnAction".equals(method) && (args != null) && (args.length == 1))
    {
      setOnAction((String)args[0]);
      return null;
    }
    else
    {
      // Unknown methods, and known ones with the wrong argument count, go to the superclass.
      return super.invoke(method, args);
    }
  }
}
