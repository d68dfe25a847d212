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
   * 处理KeyPressed事件
   * 
   * @returns 是否消费了该事件
   **/
  public final boolean handleKeyPressed(byte type, int keyCode)
  {
    if (isActive() && (keyCode == 16) && (type == 10))
    {
      return fireAction();
    }
    else
    {
      return false;
    }
  }

  /**
   * 处理KeyReleased事件
   * 
   * @returns 是否消费了该事件
   **/
  public final boolean handleKeyReleased(byte type, int keyCode)
  {
    if (isActive() && !super.handleKeyReleased(type, keyCode))
    {
      return fireAction();
    }
    else
    {
      return false;
    }
  }

  /**
   * @see BaseElement#handleKey
   **/
  public final boolean handleKey(byte type, int keyCode, int modifiers)
  {
    if (isActive() && (type == 21) && !(this instanceof MenuItem))
    {
      if (!wasDragged())
      {
        boolean actionFired = super.handleKey(type, keyCode, modifiers);
        if (fireAction() || actionFired)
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
          boolean actionFired = super.handleKey(type, keyCode, modifiers);
          if (fireAction() || actionFired)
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
      boolean actionFired = super.handleKey(type, keyCode, modifiers);
      if (fireAction() || actionFired)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    return super.handleKey(type, keyCode, modifiers);
  }

  /**
   * 产生相应的action
   **/
  public boolean fireAction()
  {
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
      return super.invoke(method, args);
    }
  }
}
