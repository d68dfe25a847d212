package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Static bridge that exposes objects to callers as Integer handles from HandleRegistry; most
 * methods are synchronized on the class.
 */
public final class ViewBridge {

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
        Context object = (Context) HandleRegistry.getFromCache(handle);
        switch(slot) {
        case 0:
            errorContext = object;
            break;
        case 1:
            beforeForwardContext = object;
        }

    }

    public static final synchronized Object invoke(Integer root, String op, Object[] args) {
        Object res = null;
        if (op == null || op.trim().length() <= 0) {
            return null;
        }
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                // Integer arguments that name a registered handle are swapped in place for the
                // object, so the caller's array is changed.
                Integer intObj = args[i] instanceof Integer ? (Integer) args[i] : null;
                if (intObj != null && HandleRegistry.getFromCache(intObj) != null) {
                    args[i] = HandleRegistry.getFromCache(intObj);
                }
            }
        }

        // With no root, only removeAllStyles is handled.
        if (root == null) {
            if ("removeAllStyles".equals(op)) {
                AppRuntime.clearStyles();
                return null;
            }
            return null;
        }

        Object host = HandleRegistry.getFromCache(root);
        if (host instanceof CommandGroup) {
            CommandGroup group = (CommandGroup)host;
            res = group.invoke(op, args);
        }else if (host instanceof Widget) {
            final Widget widget = (Widget) host;
            res = widget.invoke(op, args);
        }


        return res;
    }

    public static final void forwardLocal(String _key) {
        forward(_key, null);
    }
    public static final synchronized void removeStyle(String name) {
        AppRuntime.removeStyle(name);
    }

    public static final synchronized void clearStyles() {
        AppRuntime.clearStyles();
    }

    public static final synchronized void forward(String _key, Integer _style) {
        try {
            final Context scene = (Context) registry.get(_key);
            // The fallback context is activated before every forward.
            if (beforeForwardContext != null) {
                final Integer group = HandleRegistry.addToCache(beforeForwardContext);
                activate(group);
                HandleRegistry.removeFromCache(group);
            }
            if (scene == null) {
                final Object node = HandleRegistry.getFromCache(_style);
                if (_style != null && node instanceof TreeNode) {
                    AppRuntime.createContext(_key, (TreeNode) node).activate();
                    return;
                }
                AppRuntime.createContext(_key, null).activate();
            } else {
                final Integer group;
                activate(group = HandleRegistry.addToCache(scene));
                HandleRegistry.removeFromCache(group);
            }
        } catch (Throwable exception) {
            if (errorContext != null) {
                final Integer group;
                activate(group = HandleRegistry.addToCache(errorContext));
                HandleRegistry.removeFromCache(group);
            }
            AppPlatform.logError(new StringBuffer("forward ").append(_key).append("error,").append( exception.getMessage()).toString());
            Logger.printError(exception);
        }
    }

    public static final synchronized void activate(Integer _style) {
        final Object b = HandleRegistry.getFromCache(_style);
        if (b instanceof Context) {
            ((Context) b).activate();
        }
    }

    public static final synchronized void applyTo(Integer model, int viewId, String layout) {
        final Object widget = HandleRegistry.getFromCache(model);
        if (widget instanceof Widget) {
            AppRuntime.apply(viewId, (Widget) widget, layout);
        }
    }

    public static final synchronized void applyToNamed(String name, int viewId, String layout) {
        AppRuntime.apply(viewId, AppRuntime.createWidget(name, null), layout);
    }

    public static final synchronized void openPopup(String sname, Integer stylel) {
        final Object style = HandleRegistry.getFromCache(stylel);
        AppRuntime.openPopup(sname, (TreeNode) ((style instanceof TreeNode) ? style : null));
    }

    public static final synchronized void showDialog(String busName, int act, Integer receiverHandle, String param1, String param2, String param3, String param4, String param5) {
        AppRuntime.showDialog(busName, act, (Widget) HandleRegistry.getFromCache(receiverHandle), param1, param2, param3, param4, param5);
    }

    public static final synchronized void refresh(boolean shouldUnload) {
        Anchor anchor;
        if ((anchor = AppRuntime.current().getAnchor()).getScreen() !=null) {
            ImageCache.instance.clear();
            anchor.getScreen().reset();
            if (shouldUnload) {
                anchor.getScreen().unload();
            }
        }
        System.gc();
    }

    public static final synchronized void bindTarget(Integer screenId, String key, Integer target) {
        final Object screen = HandleRegistry.getFromCache(target);
        AppRuntime.bind((MenuScreen) HandleRegistry.getFromCache( screenId), key, (TreeNode) screen);
    }

    public static final boolean isEnabled() {
        return AppRuntime.enabled;
    }
    /**
     * Registers a new handle on every call, even for an unknown key.
     */
    public static final synchronized Integer lookupId(String key) {
        return HandleRegistry.addToCache(registry.get(key));
    }

    public static final synchronized Integer createWidget(String name, Integer owner) {
        final Object group = HandleRegistry.getFromCache(owner);
        return HandleRegistry.addToCache(AppRuntime.createWidget(name, (TreeNode) ((group instanceof TreeNode) ? group : null)));
    }

    public static final synchronized Integer parseWidget(String contents, Integer parent) {
        InputStream is = null;
        Widget item = null;
        if (contents == null || contents.trim().length() <= 0) {
            return null;
        } else {
            Integer store;
            try {
                is = new ByteArrayInputStream(contents.getBytes());
                final Object owner = HandleRegistry.getFromCache(parent);
                item = AppRuntime.parse(is, (TreeNode) ((owner instanceof TreeNode) ? owner : null));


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
            // A handle is registered even when parsing failed and item is null.
            store = HandleRegistry.addToCache(item);
            return store;
        }
    }

    public static final synchronized void ensureContext(String styleId){
        ensureContextFor( styleId, null);
    }

    /**
     * Creates and registers a context only the first time a name is seen; later calls are no-ops.
     */
    public static final synchronized void ensureContextFor(String name, Integer parentHandle) {
        if (!registry.containsKey(name)) {
            final Object parent;
            final Context scene = (parent = HandleRegistry.getFromCache(parentHandle)) instanceof TreeNode ? AppRuntime.createContext(name, (TreeNode) parent) : AppRuntime.createContext(name, null);
            registry.put(name, scene);
        }
    }

    public static final synchronized void ensureItem(String _key){
        ensureItemFor(_key, null);
    }

    public static final synchronized void ensureItemFor(String name, Integer parentHandle) {
        if (!registry.containsKey(name)) {
            final Object parent;
            final Widget widgetItem = (parent = HandleRegistry.getFromCache(parentHandle)) instanceof TreeNode ? AppRuntime.createWidget(name, (TreeNode) parent) : AppRuntime.createWidget(name, null);
            registry.put(name, widgetItem);
        }
    }

    public static final boolean hasEntry(String key) {
        return registry.containsKey(key);
    }

    public static final synchronized void unload(String oid) {
        AppRuntime.unload(oid);
    }

    public static final synchronized Integer findWidget(String key) {
        return HandleRegistry.addToCache(AppRuntime.current().getAnchor().findWidget(key));
    }

}
