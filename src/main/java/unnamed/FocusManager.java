/*
 * Tracks which widget under a root has the focus and routes keys and pointer events. setFocus
 * sends event 31 to the widget losing focus, and also to its parent when that widget is a TextItem
 * or Label, then sends event 30 to the widget gaining focus. Arrow keys move the focus through
 * moveFocus, which asks findFocusable for a candidate and scrolls it into view in its ScrollPane;
 * loopFocus lets the search wrap around. Keys the focused widget ignores go to the registered
 * items, newest first. Pointer events are converted to local coordinates and sent to the widget
 * under the point.
 */
package unnamed;

import java.util.Vector;

public class FocusManager {
    /**
     * The widget whose subtree is searched for focus candidates and hit-tested for pointer events.
     */
    protected Widget root;
    /**
     * When true, moveFocus retries from the root after a search finds nothing.
     */
    private boolean loopFocus;
    protected Widget focusedItem;
    /**
     * Extra widgets offered the keys the focused widget does not consume; created on first add,
     * without duplicates.
     */
    private Vector items;
    /**
     * The widget hit by the last drag event (22 or 23); every other pointer event clears it.
     */
    private Widget pendingItem = null;

    public FocusManager(Widget root, boolean loopEnable) {
        this.root = root;
        this.setLoopFocus(loopEnable);
    }

    public final void setLoopFocus(boolean loopEnable) {
        this.loopFocus = loopEnable;
    }

    public final Widget getFocusedItem() {
        return this.focusedItem;
    }

    /**
     * When the focused item is a MenuContainer with an open screen, this reports the focus inside
     * that screen; otherwise it reports the focused item.
     */
    public final Widget getActiveItem() {
        Widget focus = this.focusedItem;
        if (this.focusedItem instanceof MenuContainer) {
            MenuContainer menuContainer = (MenuContainer) this.focusedItem;
            Widget screen = menuContainer.getScreen();
            if (screen != null) {
                focus = screen.getFocusManager().focusedItem;
            }
        }
        return focus;
    }

    public final void clearFocus() {
        this.setFocus(null);
    }

    public final void addItem(Widget item) {
        if (item != null) {
            if (this.items == null) {
                this.items = new Vector();
            }
            if (!this.items.contains(item)) {
                this.items.addElement(item);
            }
        }
    }

    public final void removeItem(Widget item) {
        if (item != null && this.items != null && this.items.contains(item)) {
            this.items.removeElement(item);
        }
    }

    /**
     * Walks up from target's parent to the nearest ScrollPane ancestor and returns it, or null if
     * there is none; target itself is not checked.
     */
    public static ScrollPane findContainer(Widget target) {
        Widget parent = target.parent;
        while (parent != null) {
            if (parent instanceof ScrollPane) {
                return (ScrollPane) parent;
            }
            parent = parent.parent;
        }
        return null;
    }

    /**
     * Acts only while something is focused. It first sends event 31 to the old item, then picks
     * the new one. Inside a menu it hit-tests the menu, which is the item's parent, or its
     * grandparent when the item sits in a MenuItem, and it keeps the old focus for presses in the
     * outer margin or on inactive items. Elsewhere it hit-tests the desktop. focusedItem is
     * assigned directly, bypassing setFocus.
     */
    public final void handlePointerPress(int x, int y) {
        int baseX;
        int baseY;
        if (this.focusedItem != null) {
            Widget previous = this.focusedItem;
            previous.handleEvent((byte) 31);
            if (this.focusedItem instanceof TextItem || this.focusedItem instanceof Label) {
                this.focusedItem.parent.handleEvent((byte) 31);
            }
            if (this.focusedItem instanceof MenuItem) {
                // The margin is half of the size minus the border size; for example, width 100 and
                // border width 80 give 10, so a press within 10 pixels of either side keeps the
                // old focus.
                baseX = (this.focusedItem.parent.getWidth() - this.focusedItem.parent.getBorderWidth()) / 2;
                baseY = (this.focusedItem.parent.getHeight() - this.focusedItem.parent.getBorderHeight()) / 2;
                if ((x >= this.focusedItem.parent.getX() + this.focusedItem.parent.getWidth() - baseX)
                        || (x <= this.focusedItem.parent.getX() + baseX)
                        || (y <= this.focusedItem.parent.getY() + baseY)
                        || (y >= this.focusedItem.parent.getY() + this.focusedItem.parent.getHeight() - baseY)) {
                    this.focusedItem = previous;
                } else {
                    this.focusedItem = this.focusedItem.parent.getChildAt(x, y);
                    if (this.focusedItem instanceof MenuItem) {
                        MenuItem m = (MenuItem) this.focusedItem;
                        if (!m.isActive()) {
                            this.focusedItem = previous;
                        }
                    }
                }
            } else if (this.focusedItem.parent instanceof MenuItem) {
                baseX = (this.focusedItem.parent.parent.getWidth() - this.focusedItem.parent.parent
                        .getBorderWidth()) / 2;
                baseY = (this.focusedItem.parent.parent.getHeight() - this.focusedItem.parent.parent
                        .getBorderHeight()) / 2;
                if ((x >= this.focusedItem.parent.parent.getX() + this.focusedItem.parent.parent.getWidth() - baseX)
                        || (x <= this.focusedItem.parent.parent.getX() + baseX)
                        || (y <= this.focusedItem.parent.parent.getY() + baseY)
                        || (y >= this.focusedItem.parent.parent.getY()
                                    + this.focusedItem.parent.parent.getHeight() - baseY)) {
                    this.focusedItem = previous;
                } else {
                    this.focusedItem = this.focusedItem.parent.parent.getChildAt(x, y);
                    if (this.focusedItem instanceof MenuItem) {
                        MenuItem m = (MenuItem) this.focusedItem;
                        if (!m.isActive()) {
                            this.focusedItem = previous;
                        }
                    }
                }

            } else {
                this.focusedItem = this.root.getDesktop().getChildAt(x, y);
            }
            // A press on nothing keeps the previous item, which gets event 30 back below.
            if (this.focusedItem == null) {
                this.focusedItem = previous;
            }
            // A text or label outside a PopupMenu passes the gain event to its parent instead of
            // taking it itself.
            if ((this.focusedItem instanceof TextItem || this.focusedItem instanceof Label)
                    && !(this.focusedItem.parent instanceof PopupMenu)) {
                this.focusedItem.parent.handleEvent((byte) 30);
            } else {
                this.focusedItem.handleEvent((byte) 30);
            }
        }
    }

    /**
     * Does nothing when item already has the focus; passing null only removes the focus.
     */
    public final void setFocus(Widget item) {
        if (this.focusedItem != item) {
            if (this.focusedItem != null) {
                
                this.focusedItem.handleEvent((byte) 31);
                
                if ((this.focusedItem instanceof TextItem) || (this.focusedItem instanceof Label)) {
                    this.focusedItem.parent.handleEvent((byte) 31);
                }

            }

            this.focusedItem = item;
            if (this.focusedItem != null) {
                this.focusedItem.handleEvent((byte) 30);
            }
        }

    }
    
    /**
     * Runs at most two passes, for attempts 0 and 1. Each pass searches from anchor, or from the
     * root when anchor is null, in the given direction. When that finds nothing, LEFT falls back
     * to TOP and RIGHT falls back to BOTTOM.
     */
    private void moveFocus(Widget anchor, boolean forward, Alignment direction, int attempts) {
        for (; attempts <= 1; attempts++) {
            Alignment searchDirection = direction;
            boolean interactionOnly = true;
            boolean weakRegion = true;
            boolean allowContainers = true;
            Widget candidate = (anchor != null ? anchor : this.root).findFocusable(
                    this.root, anchor, null, forward, searchDirection, interactionOnly, weakRegion,
                    allowContainers);

            if (candidate == null) {
                if (direction == Alignment.LEFT) {
                    searchDirection = Alignment.TOP;
                    interactionOnly = true;
                    weakRegion = true;
                    allowContainers = true;
                    candidate = (anchor != null ? anchor : this.root).findFocusable(
                            this.root, anchor, null, forward, searchDirection, interactionOnly,
                            weakRegion, allowContainers);
                } else if (direction == Alignment.RIGHT) {
                    searchDirection = Alignment.BOTTOM;
                    interactionOnly = true;
                    weakRegion = true;
                    allowContainers = true;
                    candidate = (anchor != null ? anchor : this.root).findFocusable(
                            this.root, anchor, null, forward, searchDirection, interactionOnly,
                            weakRegion, allowContainers);
                }
            }

            if (candidate != null) {
                // A candidate inside a ScrollPane is scrolled into view first; if the pane
                // refuses, the focus stays where it was.
                ScrollPane scrollPane = findContainer(candidate);
                if (scrollPane != null) {
                    boolean canReceiveFocus = scrollPane.scrollToChild(candidate, (anchor != null));
                    if (!canReceiveFocus) {
                        return;
                    }
                    // When the candidate is a pane marker, a further search without the
                    // interaction-only limit may replace it with a visible non-marker child or
                    // with a widget outside the pane. If that search finds nothing, the focus is
                    // unchanged.
                    if (scrollPane.isMarker(candidate)) {
                        interactionOnly = false;
                        weakRegion = true;
                        allowContainers = true;
                        Widget paneCandidate = candidate.findFocusable(
                                this.root, candidate, null, forward, searchDirection,
                                interactionOnly, weakRegion, allowContainers);
                        if (paneCandidate == null) {
                            return;
                        }

                        if (findContainer(paneCandidate) != scrollPane
                                || (scrollPane.isChildVisible(paneCandidate)
                                    && !scrollPane.isMarker(paneCandidate))) {
                            candidate = paneCandidate;
                        }

                    }
                }
                this.setFocus(candidate);
                return;
            }

            // Without wrapping, a failed search keeps the focus and scrolls the focused item back
            // into view.
            if (!this.loopFocus && this.focusedItem != null) {
                ScrollPane currentPane = findContainer(this.focusedItem);
                if (currentPane != null) {
                    currentPane.scrollToChild(this.focusedItem, true);
                }
                return;
            }
            if (!this.loopFocus) {
                return;
            }
            // wrap around: search again from the root in the direction last tried
            this.setFocus(null);
            direction = searchDirection;
            anchor = null;
        }
    }

    public final void traverseFocus(boolean forward, Alignment direction) {
        this.moveFocus(this.focusedItem, forward, direction, 0);
    }

    /**
     * After clearing, the next focus comes from a forward search from the root with no direction.
     */
    public final void clearFocusAndRefresh() {
        this.setFocus(null);
        this.traverseFocus(true, null);
    }

    /**
     * The focused widget gets the key first, then the registered items from the last added. On
     * event 10, the first item that accepts the key as event 11 or 12 turns off the arrow-key
     * navigation below, and the method returns true. An item that is visible, focusable and
     * accepts and handles the event ends the scan; if its handleSoftKey also returns true, the
     * method returns true at once.
     */
    public boolean handleKey(byte eventType, int keyCode) {
        int i;
        if ((this.focusedItem != null) && (this.focusedItem.handleKey(eventType, keyCode))) {
            return true;
        }

        boolean delegate = true;
        if ((this.items != null) && (!this.items.isEmpty())) {
            i = this.items.size() - 1;
            while (i >= 0) {
                Widget w = (Widget) this.items.elementAt(i);
                if ((delegate) && (eventType == 10)
                        && ((w.handleKey((byte) 11, keyCode))
                                || (w.handleKey((byte) 12, keyCode)))) {
                    delegate = false;
                }
                if ((w != null)
                        && (w.isVisible())
                        && (w.isFocusable())
                        && (w.accepts(eventType))
                        && (w.handleKey(eventType, keyCode))) {
                    if (w.handleSoftKey(eventType, keyCode)) {
                        return true;
                    }
                    break;
                }
                i--;
            }
        }
        
        if (!delegate) {
            return true;
        }

        // For events 10 and 12, up and left search backward and down and right search forward; any
        // other key returns false.
        switch (eventType) {
            case 10:
            case 12:
                switch (keyCode) {
                    case GameCanvas.KEY_UP:
                        this.traverseFocus(false, Alignment.TOP);
                        return true;
                    case GameCanvas.KEY_DOWN:
                        this.traverseFocus(true, Alignment.BOTTOM);
                        return true;
                    case GameCanvas.KEY_LEFT:
                        this.traverseFocus(false, Alignment.LEFT);
                        return true;
                    case GameCanvas.KEY_RIGHT:
                        this.traverseFocus(true, Alignment.RIGHT);
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }

    }

    /**
     * Codes 32 and 64 on event 10 or 12 are treated as soft keys when the desktop has a screen;
     * all else returns false.
     */
    protected final boolean handleSoftKey(byte eventType, int keyCode) {
        MenuScreen screen;
        Context context;
        switch (eventType) {
            case 10:
            case 12:
                switch (keyCode) {
                    case GameCanvas.KEY_SOFT_LEFT:
                    case GameCanvas.KEY_SOFT_RIGHT: {
                        // Returns true whenever the desktop has a screen, even if the screen has
                        // no item for this key; with no screen, control falls through to return
                        // false.
                        Desktop display = this.root.getDesktop();
                        context = display.getScreen();
                        if (context != null) {
                            screen = context.getSoftKeyItem(keyCode);
                            if (screen != null) {
                                screen.performAction();
                            }
                            return true;
                        }
                    }
                }
            default:
                return false;
        }
    }

    /**
     * Screen coordinates are made local by subtracting every ancestor's offset above the root. A
     * press (20) first moves the focus to the widget under it.
     */
    public boolean dispatchPointer(byte eventType, int screenX, int screenY) {
        if (eventType == 20) {
            this.handlePointerPress(screenX, screenY);
        }
        Widget target;
        // Example: with one ancestor offset by 10,5, screen point 50,40 becomes 40,35.
        for (target = this.root.parent; target != null; target = target.parent) {
            screenX -= target.getOffsetX();
            screenY -= target.getOffsetY();
        }

        // Events other than 22 and 23 go straight to the widget under the point.
        if (eventType != 22 && eventType != 23) {
            this.pendingItem = null;
            target = this.root.getChildAt(screenX, screenY);
            if (target != null) {
                return target.handleEvent(eventType, screenX, screenY);
            }

            return false;
        } else {
            // drag events are offered to an enclosing menu container first
            this.pendingItem = this.root.getChildAt(screenX, screenY);

            // Walks up from the hit widget's parent and stops at an Anchor, a MenuContainer or the
            // top. A MenuContainer ancestor that handles the event ends dispatch; otherwise the
            // hit widget gets the event.
            while ((!(this.pendingItem instanceof Anchor)) && (!(this.pendingItem instanceof MenuContainer)) && (this.pendingItem != null)) {
                this.pendingItem = this.pendingItem.parent;
                if ((this.pendingItem instanceof MenuContainer) && (this.pendingItem.handleEvent(eventType, screenX, screenY))) {
                    return true;
                }
            }

            this.pendingItem = this.root.getChildAt(screenX, screenY);
            if (this.pendingItem != null) {
                return this.pendingItem.handleEvent(eventType, screenX, screenY);
            }

            return false;
        }

    }
}
