/*
 * Reads a configuration XML document through SAX-style callbacks and fills the Config tables from
 * it. startElement turns on a flag for entering configs, apis or widgets, and endElement turns the
 * apis and widgets flags off again. Inside apis, each api element maps its id to a class name in
 * the API table. Inside widgets, each widget element maps its tag to a class name in the widget
 * table. Outside both, each key element stores a name and value string. Nothing is read until a
 * configs start tag has been seen.
 */
package unnamed;

import java.util.Hashtable;

final class ConfigXmlHandler implements XmlHandler {
    /**
     * Set by the first configs start tag and cleared only by endDocument; endElement never clears
     * it.
     */
    private boolean inConfigs;
    private boolean inApis;
    private boolean inWidgets;

    public ConfigXmlHandler() {
        super();
        this.inConfigs = false;
        this.inApis = false;
        this.inWidgets = false;
    }

    @Override
    public final void characters(final String text, final boolean cdata) {
    }

    @Override
    public final void endDocument() {
        this.inConfigs = false;
    }

    @Override
    public final void endElement(final String string) {
        if (this.inConfigs) {
            if ("apis".equals(string)) {
                this.inApis = false;
            } else if ("widgets".equals(string)) {
                this.inWidgets = false;
            }
        }
    }

    @Override
    public final void startElement(final String string, final Hashtable hashtable) {
        if (!this.inConfigs && "configs".equals(string)) {
            this.inConfigs = true;
        }
        if (this.inConfigs) {
            if ("apis".equals(string)) {
                this.inApis = true;
            } else if ("widgets".equals(string)) {
                this.inWidgets = true;
            } else if (this.inApis && !this.inWidgets && "api".equals(string)) {
                final String id = (String)hashtable.get("id");
                final String clsName = (String)hashtable.get("class");
                if (id != null && id.trim().length() > 0 && clsName != null && clsName.trim().length() > 0) {
                    Config.getApiTable().put(id.trim(), clsName.trim());
                }
            } else if (this.inWidgets && !this.inApis && "widget".equals(string)) {
                final String key = (String)hashtable.get("tag");
                final String clsName = (String)hashtable.get("class");
                if (key != null && key.trim().length() > 0 && clsName != null && clsName.trim().length() > 0) {
                    Config.getWidgetTable().put(key.trim(), clsName.trim());
                }
            } else if (!this.inWidgets && !this.inApis && "key".equals(string)) {
                final String key = (String)hashtable.get("name");
                final String value = (String)hashtable.get("value");
                if (key != null && key.trim().length() > 0) {
                    Config.putString(key.trim(), (value == null) ? "" : value.trim());
                }
            }
        }
    }
}
