/*
 * Opens a resource by path and type, looking first in the platform's cached "ZIP_APP_LIB"
 * resources and then on the classpath. A relative path of a known type gets a folder prefix, so
 * "main.css" of type "css" becomes "/css/main.css"; a path starting with "/" is used as it is.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceLoader {
    public static final ResourceLoader INSTANCE = new ResourceLoader();

    private ResourceLoader() {
    }

    public static InputStream getResourceStream(String path, String type) {
        InputStream asin;
        if (path != null) {
            if ((!path.startsWith("/")) && ("code".equals(type) || "img".equals(type) || "css".equals(type)
                    || "xml".equals(type) || "i18n".equals(type))) {
                StringBuffer _path = new StringBuffer("/" + type + "/");
                path = _path.append(path).toString();
            }
            byte[] res;
            if ((res = AppPlatform.getCachedResource("ZIP_APP_LIB", path)) != null)
                return new ByteArrayInputStream(res);
            if ((asin = ResourceLoader.INSTANCE.getClass().getResourceAsStream(path)) != null)
                return asin;
        }
        // Reached when nothing was found or the path was null: type null or "i18n" gives null, any
        // other type throws IllegalArgumentException.
        if (type == null || "i18n".equals(type))
            return null;
        throw new IllegalArgumentException(new StringBuffer().append("Unknow Path : ").append(path).toString());
    }
}
