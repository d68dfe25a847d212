/*
 * Holds one stored record of key, URL, etag, flags and expiry, and reads or writes it in a fixed
 * binary layout with Data streams. The stream constructor reads the fields in the same order
 * writeTo writes them: key, URL and etag as UTF strings, then flags and expires as ints.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class StoredEntry {
    private int expires;
    private String etag;
    private String url;
    private int flags;
    private String key;

    public StoredEntry() {
        this.expires = 0;
        this.etag = null;
        this.url = null;
        this.key = null;
        this.flags = 0;
    }

    public StoredEntry(final DataInputStream inputStream) {
        this.expires = 0;
        this.etag = null;
        this.url = null;
        this.key = null;
        this.flags = 0;
        // Read or write failures are rethrown as RuntimeException with the IOException's message,
        // so callers handle no checked exception.
        try {
            this.key = inputStream.readUTF();
            this.url = inputStream.readUTF();
            this.etag = inputStream.readUTF();
            this.flags = inputStream.readInt();
            this.expires = inputStream.readInt();
        } catch (final IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        }
    }

    public final void writeTo(final DataOutputStream dos) {
        try {
            // Null strings are written as empty strings, so an entry read back has an empty key,
            // URL or etag rather than null.
            dos.writeUTF((this.key == null) ? "" : this.key);
            dos.writeUTF((this.url == null) ? "" : this.url);
            dos.writeUTF((this.etag == null) ? "" : this.etag);
            dos.writeInt(this.flags);
            dos.writeInt(this.expires);
        } catch (final IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        }
    }
    
    public final int getExpires() {
        return this.expires;
    }
    
    public final void setExpires(final int expires) {
        this.expires = expires;
    }
    
    public final String getEtag() {
        return this.etag;
    }
    
    public final void setEtag(final String etag) {
        this.etag = etag;
    }
    
    public final String getUrl() {
        return this.url;
    }
    
    public final void setUrl(final String url) {
        this.url = url;
    }
    
    public final int getFlags() {
        return this.flags;
    }
    
    public final void setFlags(final int flags) {
        this.flags = flags;
    }
    
    public final void setKey(final String key) {
        this.key = key;
    }
}
