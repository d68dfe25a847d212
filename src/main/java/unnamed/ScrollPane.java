/*
 * Shows its children inside an inner container and scrolls that content along one axis, with an
 * optional scroll bar beside it. Children added through addChild go into the container, between
 * two empty marker elements when markers are on. The offsets and the viewport and content sizes
 * live here and are set from elsewhere in the package through the static accessors. The clamp
 * helpers keep each offset inside the content, and updateScrollBars mirrors the offset on the bar.
 * Drags, scrollToChild and script calls through invoke all move the offset.
 */
package unnamed;

public class ScrollPane extends Widget {
  /**
   * Every user child lives here; the pane's own direct children are only the container and, when
   * shown, the scroll bar.
   */
  protected final Widget container;
  private final ScrollBar scrollBar;
  /**
   * When set, two empty elements stay first and last in the container, and user children go
   * between them.
   */
  private boolean useMarkers = false;
  private BaseElement topMarker = null;
  private BaseElement bottomMarker = null;
  private boolean horizontal;
  private boolean showScrollBar;
  private boolean autoScroll = false;
  /**
   * Set by markChildDirty for any dirty child other than the pane and its bar; read by
   * isAutoScrollPending and cleared through setContentChanged.
   */
  private boolean contentChanged = false;
  private int scrollX = 0;
  private int scrollY = 0;
  private int viewportWidth;
  private int viewportHeight;
  private int contentWidth;
  private int contentHeight;
  /**
   * The largest distance one smooth scrollToChild call moves the offset.
   */
  private int scrollStep;
  /**
   * Pointer position and offsets taken when a drag starts; each move is measured from them, not
   * from the previous move.
   */
  private int dragStartX = 0;
  private int dragStartY = 0;
  private int dragStartScrollX = 0;
  private int dragStartScrollY = 0;

  public ScrollPane() {
    this("scrollpane");
  }

  private ScrollPane(String tag) {
    // Markers are on by default.
    this(tag, true);
  }

  public ScrollPane(String tag, boolean useMarkers) {
    super(tag);
    // super.addChild is used because this class's addChild routes into the container.
    this.container = new ScrollContent(this, "scrollpanecontainer");
    super.addChild(this.container);
    this.useMarkers = useMarkers;
    if (useMarkers) {
      this.topMarker = new BaseElement();
      this.bottomMarker = new BaseElement();
      // Both markers go in before any user child; addChild later inserts before the bottom one, so
      // the top stays first and the bottom last.
      this.container.addChild(this.topMarker);
      this.container.addChild(this.bottomMarker);
    }

    this.scrollBar = new ScrollBarWidget(this, "scrollpanescrollbar");
    this.setShowScrollBar(true);
    // Also resets both offsets and sets the container's flow direction.
    this.setHorizontal(false);
  }

  public final boolean setAttribute(String key, String value) {
    if ("horizontal".equals(key)) {
      this.setHorizontal(com.qualatec.j2me.mbook.StringUtil.toBoolean(value));
      return true;
    } else if ("showscrollbar".equals(key)) {
      this.setShowScrollBar(com.qualatec.j2me.mbook.StringUtil.toBoolean(value));
      return true;
    } else if ("autoscroll".equals(key)) {
      this.autoScroll = com.qualatec.j2me.mbook.StringUtil.toBoolean(value);
      return true;
    } else {
      return super.setAttribute(key, value);
    }
  }

  public final Widget findWidget(String id) {
    // The two internal ids resolve to the container and the bar, even while the bar is detached.
    if ("scrollpanecontainer".equals(id)) {
      return this.container;
    } else {
      return "scrollpanescrollbar".equals(id) ? this.scrollBar : super.findWidget(id);
    }
  }

  public final Layout getLayout() {
    return ScrollLayout.INSTANCE;
  }

  public final void setHorizontal(boolean value) {
    this.horizontal = value;
    // Switching the axis starts the content again at offset 0.
    this.scrollX = 0;
    this.scrollY = 0;
    this.scrollBar.setHorizontal(this.horizontal);
    ((FlowLayout) this.container.getLayout()).horizontal = this.horizontal;
    this.container.relayout();
  }

  public final void setShowScrollBar(boolean value) {
    this.showScrollBar = value;
    // The bar is added or detached only when its parent differs, so repeated calls neither add it
    // twice nor detach it from another parent.
    if (this.showScrollBar) {
      if (this.scrollBar.parent != this) {
        super.addChild(this.scrollBar);
      }
    } else if (this.scrollBar.parent == this) {
      this.scrollBar.detach();
    }

  }

  public final boolean isMarker(Widget child) {
    return child != null && (child == this.topMarker || child == this.bottomMarker);
  }

  protected final Widget getContainer() {
    return this.container;
  }

  private boolean clampScrollX(int offset) {
    // Content that fits resets the offset to 0 and reports a change even if it was already 0.
    // Otherwise the offset is kept in 0..contentWidth-viewportWidth: content 300, viewport 100,
    // offset 250 gives 200. The result says whether the offset moved.
    if (this.contentWidth <= this.viewportWidth) {
      this.scrollX = 0;
      return true;
    } else {
      int oldScrollX = this.scrollX;
      this.scrollX = Math.max(0, Math.min(this.contentWidth - this.viewportWidth, offset));
      if (oldScrollX != this.scrollX) {
        return true;
      } else {
        return false;
      }
    }
  }

  private boolean clampScrollY(int offset) {
    // Same rule as clampScrollX on the vertical axis: content 500, viewport 200, offset -30 gives
    // 0.
    if (this.contentHeight <= this.viewportHeight) {
      this.scrollY = 0;
      return true;
    } else {
      int oldScrollY = this.scrollY;
      this.scrollY = Math.max(0, Math.min(this.contentHeight - this.viewportHeight, offset));
      if (oldScrollY != this.scrollY) {
        return true;
      } else {
        return false;
      }
    }
  }

  public final void markChildDirty(Widget child) {
    super.markChildDirty(child);
    // Changes of the pane itself or of its bar don't count as content changes.
    if (child != this && child != this.scrollBar) {
      this.contentChanged = true;
    }

  }

  /**
   * Finds the child's offset inside the container by adding up its ancestors' positions. A child
   * that is not under the container counts as not visible. It counts as visible if it overlaps the
   * current offset or starts before scroll offset + viewport size.
   */
  public final boolean isChildVisible(Widget child) {
    if (child == null) {
      return false;
    } else if (this.horizontal) {
      // Left padding is subtracted so the offset is measured from the start of the content.
      int x = child.getX() - this.container.getPadding().left;

      Widget widget;
      for (widget = child.parent; widget != null && widget != this.container; widget = widget.parent) {
        x += widget.getX();
      }

      if (widget == null) {
        return false;
      } else if (x < this.scrollX) {
        if (x + child.getWidth() > this.scrollX) {
          return true;
        } else {
          return false;
        }
      } else if (x >= this.scrollX + this.viewportWidth) {
        return false;
      } else {
        return true;
      }
    } else {
      int y = child.getY() - this.container.getPadding().top;

      Widget widget;
      for (widget = child.parent; widget != null && widget != this.container; widget = widget.parent) {
        y += widget.getY();
      }

      if (widget == null) {
        return false;
      } else if (y < this.scrollY) {
        if (y + child.getHeight() > this.scrollY) {
          return true;
        } else {
          return false;
        }
      } else if (y >= this.scrollY + this.viewportHeight) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * Scrolls just far enough to bring the child fully into view, or with smooth only one scrollStep
   * at a time. It returns false while more steps are needed, so repeated calls finish the scroll.
   * Example: scrollY 0, viewport 100, step 40, child at y 250 and 20 high: the diff 170 is over
   * 40, so the offset goes to 40 and false is returned; once the diff is 40 or less the offset
   * jumps to 270-100=170 and true is returned.
   */
  public final boolean scrollToChild(Widget child, boolean smooth) {
    if (child == null) {
      return false;
    } else {
      boolean atEnd = true;
      if (this.horizontal) {
        // Smooth steps are dropped while the viewport has no size yet.
        smooth &= this.viewportWidth > 0;
        int x = child.getX() - this.container.getPadding().left;

        Widget widget;
        for (widget = child.parent; widget != null && widget != this.container; widget = widget.parent) {
          x += widget.getX();
        }

        // Horizontally, a child outside the container gives false.
        if (widget == null) {
          return false;
        }

        int diff;
        if (x < this.scrollX) {
          diff = this.scrollX - x;
          if (smooth && diff > this.scrollStep) {
            this.clampScrollX(this.scrollX - this.scrollStep);
            atEnd = false;
          } else {
            this.clampScrollX(x);
          }
        } else if (this.scrollX + this.viewportWidth < x + child.getWidth()) {
          diff = x + child.getWidth() - (this.scrollX + this.viewportWidth);
          if (smooth && diff > this.scrollStep) {
            this.clampScrollX(this.scrollX + this.scrollStep);
            atEnd = false;
          } else {
            this.clampScrollX(x + child.getWidth() - this.viewportWidth);
          }
        }
      } else {
        smooth &= this.viewportHeight > 0;
        int y = child.getY() - this.container.getPadding().top;

        Widget widget;
        for (widget = child.parent; widget != null && widget != this.container; widget = widget.parent) {
          y += widget.getY();
        }

        // Vertically, a child outside the container gives true.
        if (widget == null) {
          return true;
        }

        int diff;
        if (y < this.scrollY) {
          diff = this.scrollY - y;
          if (smooth && diff > this.scrollStep) {
            this.clampScrollY(this.scrollY - this.scrollStep);
            atEnd = false;
          } else {
            this.clampScrollY(y);
          }
        } else if (this.scrollY + this.viewportHeight < y + child.getHeight()) {
          diff = y + child.getHeight() - (this.scrollY + this.viewportHeight);
          if (smooth && diff > this.scrollStep) {
            this.clampScrollY(this.scrollY + this.scrollStep);
            atEnd = false;
          } else {
            this.clampScrollY(y + child.getHeight() - this.viewportHeight);
          }
        }
      }

      // The bar is refreshed even when the offset didn't move.
      this.updateScrollBars();
      return atEnd;
    }
  }

  public final Widget addChild(Widget child) {
    // User children are always appended at the end of the content, never to the pane itself:
    // before the bottom marker when there are markers.
    int index = this.container.getChildCount();
    if (this.useMarkers) {
      index--;
    }
    this.container.insertChild(child, index, !this.useMarkers);
    // Returns the pane, not the child.
    return this;
  }

  public final void clearChildren() {
    this.container.clearChildren();
  }

  private void updateScrollBars() {
    // Thumb position comes from the offset over its range and thumb size from the viewport over
    // the content; nothing is set while the content extent is 0.
    if (this.horizontal) {
      if (this.contentWidth != 0) {
        this.scrollBar.setThumbPosition(LayoutUnits.clamp(this.scrollX, this.contentWidth - this.viewportWidth));
        this.scrollBar.setThumbSize(LayoutUnits.clamp(this.viewportWidth, this.contentWidth));
      }
    } else {
      if (this.contentHeight != 0) {
        this.scrollBar.setThumbPosition(LayoutUnits.clamp(this.scrollY, this.contentHeight - this.viewportHeight));
        this.scrollBar.setThumbSize(LayoutUnits.clamp(this.viewportHeight, this.contentHeight));
      }
    }

  }

  public final boolean handleEvent(byte eventType, int x, int y) {
    switch (eventType) {
      case 20:
        // Event type 20 records the start point and offsets for the following moves.
        this.dragStartX = x;
        this.dragStartY = y;
        this.dragStartScrollX = this.scrollX;
        this.dragStartScrollY = this.scrollY;
        return true;
      case 22:
        // Event type 22 scrolls only along the pane's axis and only when the pointer moved mostly
        // along it; the offset moves twice the pointer distance, against it. Example: start y 100
        // at scrollY 0, pointer now at 80: offset 0 - (-20 << 1) = 40. False when clamping left
        // the offset unchanged.
        if (this.horizontal) {
          if (Math.abs(this.dragStartX - x) > Math.abs(this.dragStartY - y)
            && this.clampScrollX(this.dragStartScrollX - (x - this.dragStartX << 1))) {
            this.updateScrollBars();
            return true;
          }
        } else if (Math.abs(this.dragStartX - x) < Math.abs(this.dragStartY - y)
          && this.clampScrollY(this.dragStartScrollY - (y - this.dragStartY << 1))) {
          this.updateScrollBars();
          return true;
        }

        return false;
      default:
        return super.handleEvent(eventType, x, y);
    }
  }

  public final Object invoke(String method, Object[] args) {
    // Script calls are dispatched by name; argument counts are checked and types cast, so a wrong
    // type throws ClassCastException.
    if (method == null) {
      return null;
    } else if ("setAttribute".equals(method) && args != null && args.length == 2) {
      return new Boolean(this.setAttribute((String) args[0], (String) args[1]));
    } else if ("isHorizontal".equals(method)) {
      return new Boolean(this.horizontal);
    } else if ("setHorizontal".equals(method) && args != null && args.length == 1) {
      this.setHorizontal(((Boolean) args[0]).booleanValue());
      return null;
    } else if ("isShowScrollBar".equals(method)) {
      return new Boolean(this.showScrollBar);
    } else if ("setShowScrollBar".equals(method) && args != null && args.length == 1) {
      this.setShowScrollBar(((Boolean) args[0]).booleanValue());
      return null;
    } else if ("isMarkerWidget".equals(method) && args != null && args.length == 1) {
      return new Boolean(this.isMarker((Widget) args[0]));
    } else if ("getScrollBar".equals(method)) {
      return this.scrollBar;
    } else if ("invalidate".equals(method) && args != null && args.length == 1) {
      this.markChildDirty((Widget) args[0]);
      return null;
    } else if ("add".equals(method) && args != null && args.length == 1) {
      return this.addChild((Widget) args[0]);
    } else if ("removeAll".equals(method)) {
      this.clearChildren();
      return null;
    } else if ("isAutoScroll".equals(method)) {
      return new Boolean(this.autoScroll);
    } else if ("setAutoScroll".equals(method) && args != null && args.length == 1) {
      this.autoScroll = ((Boolean) args[0]).booleanValue();
      return null;
    } else {
      return super.invoke(method, args);
    }
  }

  /**
   * Static accessors give other classes of the package direct access to the scroll state, with no
   * clamping or bar update; refreshBars updates the bar afterwards.
   */
  static boolean isHorizontal(ScrollPane pane) {
    return pane.horizontal;
  }

  static int getScrollX(ScrollPane pane) {
    return pane.scrollX;
  }

  static int getScrollY(ScrollPane pane) {
    return pane.scrollY;
  }

  static void setScrollX(ScrollPane pane, int scrollX) {
    pane.scrollX = scrollX;
  }

  static void setScrollY(ScrollPane pane, int scrollY) {
    pane.scrollY = scrollY;
  }

  static int getExtentWidth(ScrollPane pane) {
    return pane.contentWidth;
  }

  static int getExtentHeight(ScrollPane pane) {
    return pane.contentHeight;
  }

  static void setExtentWidth(ScrollPane pane, int width) {
    pane.contentWidth = width;
  }

  static void setExtentHeight(ScrollPane pane, int height) {
    pane.contentHeight = height;
  }

  static int getViewportWidth(ScrollPane pane) {
    return pane.viewportWidth;
  }

  static int getViewportHeight(ScrollPane pane) {
    return pane.viewportHeight;
  }

  static void setViewportWidth(ScrollPane pane, int width) {
    pane.viewportWidth = width;
  }

  static void setViewportHeight(ScrollPane pane, int height) {
    pane.viewportHeight = height;
  }

  static void setScrollStep(ScrollPane pane, int step) {
    pane.scrollStep = step;
  }

  /**
   * True when the pane scrolls by itself to the end and its content changed since.
   */
  static boolean isAutoScrollPending(ScrollPane pane) {
    return pane.autoScroll && pane.contentChanged;
  }

  static void setContentChanged(ScrollPane pane, boolean changed) {
    pane.contentChanged = changed;
  }

  static void refreshBars(ScrollPane pane) {
    pane.updateScrollBars();
  }
}
