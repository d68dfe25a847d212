/*
 * Static, synchronized facade that lets callers drive the UI through Integer handles. Objects are
 * added to HandleRegistry to get a handle and are looked up again from it on each call. A name
 * registry holds Contexts or Widgets built on demand by ensureContext and ensureItem. forward
 * activates the scene registered under a name, or builds a new unregistered Context. Two optional
 * special contexts hook into forward: one is activated before every forward, the other after any
 * failure. Most other methods pass their work on to AppRuntime.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ViewBridge {

    /**
     * Maps names to either a Context or a Widget. forward casts the value to Context, so a Widget
     * registered by ensureItem throws there and takes forward's error path.
     */
    private static final Hashtable registry = new Hashtable();
    private static Context errorContext = null;
    private static Context beforeForwardContext = null;

    public static synchronized Integer newGroup() {
        return HandleRegistry.addToCache(new CommandGroup());
    }

    public static final synchronized void dropEntry(String key) {
        registry.remove(key);
    }

    public static final synchronized void setSpecialTarget(Integer handle, int slot) {
        Context context = (Context) HandleRegistry.getFromCache(handle);
        // Slot 0 sets the error context and slot 1 the before-forward context; other slot numbers
        // change nothing. A cached object that is not a Context makes the cast throw.
        switch(slot) {
        case 0:
            errorContext = context;
            break;
        case 1:
            beforeForwardContext = context;
        }

    }

    public static final synchronized Object invoke(Integer root, String op, Object[] args) {
        Object res = null;
        if (op == null || op.trim().length() <= 0) {
            return null;
        }
        if (args != null) {
            // Each Integer argument that resolves to a cached object is replaced in the caller's
            // array by that object. Integers with nothing cached stay plain numbers.
            for (int i = 0; i < args.length; ++i) {
                Integer intObj = args[i] instanceof Integer ? (Integer) args[i] : null;
                if (intObj != null && HandleRegistry.getFromCache(intObj) != null) {
                    args[i] = HandleRegistry.getFromCache(intObj);
                }
            }
        }

        // Without a root handle, only removeAllStyles has any effect.
        if (root == null) {
            if ("removeAllStyles".equals(op)) {
                AppRuntime.clearStyles();
                return null;
            }
            return null;
        }

        Object host = HandleRegistry.getFromCache(root);
        // Only CommandGroup and Widget hosts are dispatched to; any other result of the lookup
        // gives null.
        if (host instanceof CommandGroup) {
            CommandGroup group = (CommandGroup)host;
            res = group.invoke(op, args);
        }else if (host instanceof Widget) {
            final Widget widget = (Widget) host;
            res = widget.invoke(op, args);
        }


        return res;
    }

    public static final void forwardLocal(String name) {
        forward(name, null);
    }
    public static final synchronized void removeStyle(String name) {
        AppRuntime.removeStyle(name);
    }

    public static final synchronized void clearStyles() {
        AppRuntime.clearStyles();
    }

    public static final synchronized void forward(String name, Integer dataHandle) {
        try {
            final Context scene = (Context) registry.get(name);
            // The before-forward context is activated before every forward.
            if (beforeForwardContext != null) {
                // Each context is activated through a temporary handle that is removed again
                // straight afterwards.
                final Integer handle = HandleRegistry.addToCache(beforeForwardContext);
                activate(handle);
                HandleRegistry.removeFromCache(handle);
            }
            if (scene == null) {
                final Object node = HandleRegistry.getFromCache(dataHandle);
                // With no registered scene, a fresh Context is built and activated but not stored.
                // It is bound to the data node only if the handle resolves to a TreeNode.
                if (dataHandle != null && node instanceof TreeNode) {
                    AppRuntime.createContext(name, (TreeNode) node).activate();
                    return;
                }
                AppRuntime.createContext(name, null).activate();
            } else {
                final Integer handle;
                activate(handle = HandleRegistry.addToCache(scene));
                HandleRegistry.removeFromCache(handle);
            }
        } catch (Throwable exception) {
            // Catches any Throwable, including one raised by the before-forward step or by the
            // Context cast. The error context runs first, then the failure is logged.
            if (errorContext != null) {
                final Integer handle;
                activate(handle = HandleRegistry.addToCache(errorContext));
                HandleRegistry.removeFromCache(handle);
            }
            AppPlatform.logError(new StringBuffer("forward ").append(name).append("error,").append( exception.getMessage()).toString());
            Logger.printError(exception);
        }
    }

    public static final synchronized void activate(Integer handle) {
        final Object context = HandleRegistry.getFromCache(handle);
        if (context instanceof Context) {
            ((Context) context).activate();
        }
    }

    public static final synchronized void applyTo(Integer widgetHandle, int duration, String onClose) {
        final Object widget = HandleRegistry.getFromCache(widgetHandle);
        if (widget instanceof Widget) {
            AppRuntime.apply(duration, (Widget) widget, onClose);
        }
    }

    public static final synchronized void applyToNamed(String name, int duration, String onClose) {
        // Builds a new widget with no data node on every call.
        AppRuntime.apply(duration, AppRuntime.createWidget(name, null), onClose);
    }

    public static final synchronized void openPopup(String xmlPath, Integer dataHandle) {
        final Object data = HandleRegistry.getFromCache(dataHandle);
        AppRuntime.openPopup(xmlPath, (TreeNode) ((data instanceof TreeNode) ? data : null));
    }

    public static final synchronized void showDialog(String styleClass, int duration, Integer contentHandle, String label1, String action1, String label2, String action2, String onClose) {
        // The cached object is cast straight to Widget, so a handle to anything else throws
        // ClassCastException.
        AppRuntime.showDialog(styleClass, duration, (Widget) HandleRegistry.getFromCache(contentHandle), label1, action1, label2, action2, onClose);
    }

    public static final synchronized void refresh(boolean shouldUnload) {
        Anchor anchor;
        // Only when the current anchor has a screen is the image cache cleared and the screen
        // reset, or also unloaded. System.gc is requested in every case.
        if ((anchor = AppRuntime.current().getAnchor()).getScreen() !=null) {
            ImageCache.instance.clear();
            anchor.getScreen().reset();
            if (shouldUnload) {
                anchor.getScreen().unload();
            }
        }
        System.gc();
    }

    public static final synchronized void bindTarget(Integer menuHandle, String key, Integer nodeHandle) {
        final Object node = HandleRegistry.getFromCache(nodeHandle);
        AppRuntime.bind((MenuScreen) HandleRegistry.getFromCache( menuHandle), key, (TreeNode) node);
    }

    public static final boolean isEnabled() {
        return AppRuntime.enabled;
    }
    public static final synchronized Integer lookupId(String key) {
        // Returns a fresh handle on each call, whether the name maps to a Context or a Widget.
        return HandleRegistry.addToCache(registry.get(key));
    }

    public static final synchronized Integer createWidget(String name, Integer dataHandle) {
        final Object data = HandleRegistry.getFromCache(dataHandle);
        return HandleRegistry.addToCache(AppRuntime.createWidget(name, (TreeNode) ((data instanceof TreeNode) ? data : null)));
    }

    public static final synchronized Integer parseWidget(String contents, Integer dataHandle) {
        InputStream is = null;
        Widget item = null;
        if (contents == null || contents.trim().length() <= 0) {
            return null;
        } else {
            // getBytes encodes with the platform default charset. A parse failure is only logged
            // and leaves item null, and that null still goes to addToCache.
            try {
                is = new ByteArrayInputStream(contents.getBytes());
                final Object data = HandleRegistry.getFromCache(dataHandle);
                item = AppRuntime.parse(is, (TreeNode) ((data instanceof TreeNode) ? data : null));


            }catch (Throwable e) {
                Logger.printError(e);
            }finally{
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable t) {
                }
            }
            return HandleRegistry.addToCache(item);
        }
    }

    public static final synchronized void ensureContext(String name){
        ensureContextFor( name, null);
    }

    public static final synchronized void ensureContextFor(String name, Integer dataHandle) {
        // A name already registered keeps its existing value, so the data handle matters only on
        // first creation.
        if (!registry.containsKey(name)) {
            final Object data;
            final Context scene = (data = HandleRegistry.getFromCache(dataHandle)) instanceof TreeNode ? AppRuntime.createContext(name, (TreeNode) data) : AppRuntime.createContext(name, null);
            registry.put(name, scene);
        }
    }

    public static final synchronized void ensureItem(String name){
        ensureItemFor(name, null);
    }

    public static final synchronized void ensureItemFor(String name, Integer dataHandle) {
        if (!registry.containsKey(name)) {
            final Object data;
            final Widget widgetItem = (data = HandleRegistry.getFromCache(dataHandle)) instanceof TreeNode ? AppRuntime.createWidget(name, (TreeNode) data) : AppRuntime.createWidget(name, null);
            // Shares the registry with ensureContextFor, so a name taken by either method blocks
            // the other.
            registry.put(name, widgetItem);
        }
    }

    public static final boolean hasEntry(String key) {
        return registry.containsKey(key);
    }

    public static final synchronized void unload(String id) {
        AppRuntime.unload(id);
    }

    public static final synchronized Integer findWidget(String key) {
        return HandleRegistry.addToCache(AppRuntime.current().getAnchor().findWidget(key));
    }

}
