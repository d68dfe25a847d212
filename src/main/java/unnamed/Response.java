/*
 * Mutable holder for an HTTP result: status code, body bytes and content type. Only same-package
 * code can construct it, and the body setter stores the given array itself.
 */
package unnamed;

final public class Response {
    private int code;
    private byte[] body;
    private String contentType;

    /* package */
    Response() {
    }

    public final int getCode() {
        return this.code;
    }

    public final byte[] getBody() {
        return this.body;
    }

    public final void setBody(final byte[] body) {
        this.body = body;
    }

    public final void setCode(final int code) {
        this.code = code;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final void setContentType(final String contentType) {
        this.contentType = contentType;
    }
}
