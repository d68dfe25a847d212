package unnamed;

/**
 * A popup box on the desktop's overlay: its content over a bottom bar with up to two soft-key
 * buttons (left and right), each with a label and an action. While it shows it takes every key
 * (PopupBoxFocusManager). A soft key closes the box and runs its button's action, if it has one;
 * a tap on a button does the same. With a duration the box closes by itself (TimeoutTask). On any
 * close the onClose action runs once.
 */
final class PopupBox extends Widget
{
  private static final Layout LAYOUT = new FlowLayout(false, Alignment.TOP);

  /** Whether the bottom bar shows (it has a button); BottomBar reads it. */
  boolean bottomBarEnabled;

  /** Milliseconds before the box closes by itself, -1 for never. */
  private final int timeout;

  private final String onClose;

  private final LayoutModel model;

  private final FocusManager keys;

  private MenuScreen leftButton;

  private MenuScreen rightButton;

  private TimeoutTask timer;

  private boolean closed;

  PopupBox(String styleClass, int duration, Widget content, String label1, String action1,
      String label2, String action2, String onClose)
  {
    super("popupbox");
    if (styleClass != null)
      setAttribute("class", styleClass);
    // A duration of 0 or below is stored as -1, meaning the box never times out.
    this.timeout = duration > 0 ? duration : -1;
    this.onClose = onClose;
    // centred, nine tenths of the desktop wide, as high as its content
    this.model = new LayoutModel(Alignment.CENTER, LayoutUnits.UNIT * 9 / 10, -1);
    if (content != null)
      addChild(content);
    BottomBar bar = new BottomBar(this, "screenbottombar");
    leftButton = createButton(label1, action1, Alignment.LEFT);
    rightButton = createButton(label2, action2, Alignment.RIGHT);
    bar.addChild(leftButton);
    bar.addChild(rightButton);
    // The bar is always built, but it is added only when at least one label was given.
    bottomBarEnabled = leftButton != null || rightButton != null;
    if (bottomBarEnabled)
      addChild(bar);
    // Made last, with this box as root, once its content and buttons are in place.
    keys = new PopupBoxFocusManager(this, this, false);
  }

  /**
   * A button: a menu item with the label as its text and the action as its onaction; pressing it
   * closes the box first.
   */
  private MenuScreen createButton(String label, String action, final Alignment side)
  {
    if (label == null)
      return null;
    MenuScreen button = new MenuScreen("popupbutton")
    {
      public boolean performAction()
      {
        // Closing first means onClose is dispatched before the button's own action.
        close();
        return super.performAction();
      }

      public LayoutData getLayoutData()
      {
        // Each button sits at the bottom on its own side, sized to its content.
        return new LayoutModel(Alignment.merge(Alignment.BOTTOM, side));
      }
    };
    button.addChild(new TextItem().setText(label));
    button.setOnAction(action);
    return button;
  }

  public final Layout getLayout()
  {
    return LAYOUT;
  }

  public final LayoutData getLayoutData()
  {
    return model;
  }

  public final FocusManager getFocusManager()
  {
    return keys;
  }

  /**
   * Shows the box on the desktop's overlay and starts its timer.
   */
  final void show()
  {
    GameCanvas canvas = AppRuntime.getCanvas();
    Anchor desktop = canvas != null ? canvas.getAnchor() : null;
    if (desktop != null)
    {
      desktop.addChild(this);
      // The focus is reset only once the box is on the desktop.
      keys.clearFocusAndRefresh();
    }
    // Only a positive timeout starts a timer; -1 never does.
    if (timeout > 0)
    {
      timer = new TimeoutTask(this);
      Scheduler.INSTANCE.schedule(timer);
    }
  }

  /**
   * Takes the box off the desktop and runs onClose; later calls do nothing.
   */
  final void close()
  {
    // The timer, a soft key and a button can all close the box; the flag makes onClose run once.
    if (closed)
      return;
    closed = true;
    if (timer != null)
      Scheduler.INSTANCE.remove(timer);
    detach();
    ActionDispatcher.dispatch(ActionDispatcher.createAction(onClose, this));
  }

  final void onTimeout()
  {
    close();
  }

  /**
   * The button of a soft key (32 left, 64 right). A key without a button closes the box.
   */
  final MenuScreen getAction(int keyCode)
  {
    // Any other key code maps to no button.
    MenuScreen button = keyCode == GameCanvas.KEY_SOFT_LEFT ? leftButton
        : keyCode == GameCanvas.KEY_SOFT_RIGHT ? rightButton : null;
    // The caller gets null after the close and does nothing more.
    if (button == null)
      close();
    return button;
  }

  /**
   * Package accessor for the timeout.
   */
  static int getTimeout(PopupBox box)
  {
    return box.timeout;
  }
}
