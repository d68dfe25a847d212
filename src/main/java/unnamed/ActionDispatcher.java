package unnamed;

import java.util.Vector;

/**
 * Runs the action text of a widget (onaction, onselect, ...). The text is a frame message, a name
 * with optional string arguments: "exitApp" or "showPage(2,top)". It is sent to the frames through
 * FrameDispatcher.dispatch: the launcher frame, or CommandHandler, which calls the script function
 * of that name.
 */
public final class ActionDispatcher
{
  private ActionDispatcher()
  {
  }

  /**
   * Builds the call for an action text; null or blank text gives null.
   * 
   * @param script the action text
   * @param source the widget that fires it
   * @return a NamedCall, or null
   */
  public static Object createAction(String script, Widget source)
  {
    if (script == null || script.trim().length() == 0)
    {
      return null;
    }
    String text = script.trim();
    int open = text.indexOf('(');
    // Without '(' or a trailing ')', the whole trimmed text is the name. For example, "f(x" is a
    // name.
    if (open < 0 || !text.endsWith(")"))
    {
      return new NamedCall(text);
    }
    NamedCall call = new NamedCall(text.substring(0, open).trim());
    String list = text.substring(open + 1, text.length() - 1);
    // Empty or blank parentheses set no arguments.
    if (list.trim().length() > 0)
    {
      Vector args = new Vector();
      int start = 0;
      int comma;
      // Arguments split at every comma, with no quoting, and are trimmed strings. "showPage(2,
      // top)" gives "2" and "top"; "f(a,,b)" gives "a", "" and "b".
      while ((comma = list.indexOf(',', start)) >= 0)
      {
        args.addElement(list.substring(start, comma).trim());
        start = comma + 1;
      }
      args.addElement(list.substring(start).trim());
      Object[] array = new Object[args.size()];
      args.copyInto(array);
      call.setArgs(array);
    }
    return call;
  }

  /**
   * Sends a call made by createAction to the frames, newest first; null does nothing.
   * 
   * @param action the NamedCall
   */
  public static void dispatch(Object action)
  {
    // Anything that is not a NamedCall, null included, is ignored.
    if (action instanceof NamedCall)
    {
      NamedCall call = (NamedCall)action;
      AppRuntime.getRunner().dispatch(call.getName(), call.getArgs());
    }
  }
}
