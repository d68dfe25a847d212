/*
 * Performs HTTP requests through the MIDP Generic Connection Framework and returns each result as
 * a Response holding a status or error code, a content type and a body. create stores the network
 * name and proxy settings. read runs fetchWithRedirects, which makes up to two attempts: it routes
 * through a proxy on the cmwap network, sets headers, and can post data or ask for a byte range. A
 * cookie from Set-Cookie is kept for later requests on the same instance. contentLength and
 * bytesRead expose progress, and cancel sets a volatile flag that the loops check.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final class HttpDownloader implements HttpClient
{
    private static final Logger log;
    /**
     * The last Set-Cookie value received; every later request of this instance sends it back as
     * Cookie.
     */
    private String cookie;
    private String networkName;
    private String proxyAddress;
    private boolean useProxy;
    private long contentLength;
    private long bytesRead;
    /**
     * Volatile because cancel is not synchronized, so a read in progress on another thread sees
     * the change; each request clears it when it starts.
     */
    private volatile boolean cancelled;
    
    private HttpDownloader() {
        this.useProxy = false;
        this.cancelled = false;
    }
    
    public static final HttpClient create(final String networkName, final String proxyAddress, final boolean useProxy) {
        final HttpDownloader hi = new HttpDownloader();
        hi.networkName = networkName;
        hi.proxyAddress = proxyAddress;
        hi.useProxy = useProxy;
        return hi;
    }
    
    /**
     * The content length the server declared (0 before its headers arrive, below 0 when unknown);
     * getBytesRead returns the bytes read so far.
     */
    @Override
    public final long getContentLength() {
        return this.contentLength;
    }
    
    @Override
    public final long getBytesRead() {
        return this.bytesRead;
    }
    
    private String extractValue(final HttpConnection httpConn, final InputStream httpInput, final OutputStream httpOutput, final String str) {
        String content = null;
        try {
            long contentLength = ((ContentConnection)httpConn).getLength();
            if (contentLength == 0L) {
                return null;
            }
            // Only sets the buffer's starting size: an unknown or larger length starts at 1024
            // characters, and the loop below still reads to the end of the stream.
            if (contentLength < 0L || contentLength > 1024L) {
                contentLength = 1024L;
            }
            final StringBuffer sb = new StringBuffer((int)contentLength);
            int ch;
            while ((ch = httpInput.read()) >= 0) {
                if (ch >= 32 && ch <= 127) {
                    sb.append((char)ch);
                }
            }
            content = sb.toString();
            if ((ch = content.indexOf(str)) > 0) {
                final int start = ch + str.length();
                if ((ch = content.indexOf("\"", start)) > 0) {
                    return content.substring(start, ch);
                }
            }
            content = null;
        }
        catch (Throwable t) {
            AppPlatform.logInfo(t.getMessage());
            content = null;
        }
        finally {
            closeAll(httpConn, httpInput, httpOutput);
        }
        return content;
    }
    
    /**
     * Closes the output, the input and the connection in that order, each in its own try, so one
     * failure still lets the others close. Null arguments are skipped.
     */
    private static void closeAll(final HttpConnection httpConn, final InputStream httpInput, final OutputStream httpOutput) {
        if (httpOutput != null) {
            try {
                httpOutput.close();
            }
            catch (Throwable t) {
                AppPlatform.logInfo("close httpOutput error:" + t.getMessage());
            }
        }
        if (httpInput != null) {
            try {
                httpInput.close();
            }
            catch (Throwable t) {
                AppPlatform.logInfo("close httpInput error:" + t.getMessage());
            }
        }
        if (httpConn != null) {
            try {
                ((Connection)httpConn).close();
            }
            catch (Throwable t) {
                AppPlatform.logError("close httpconn error:" + t.getMessage());
            }
        }
    }
    
    @Override
    public final synchronized Response read(final String url, final byte[] sendData, final int rangeStart, final int rangeSize) {
        return this.fetchWithRedirects(url, sendData, rangeStart, rangeSize);
    }
    
    /**
     * requestPath carries state between attempts. Null means the next attempt uses the URL's own
     * path, a WML answer sets it to a value taken from the page, and a redirect resets it to the
     * original path. Codes 10001, 10002 and 10003 record ConnectionNotFoundException,
     * SecurityException and other IOExceptions, whether at open or later. When both attempts end
     * without returning, the last Response is returned as it is.
     */
    private synchronized Response fetchWithRedirects(final String url, final byte[] sendData, final int rangeStart, final int rangeSize) {
        final Response response = new Response();
        HttpConnection httpConn = null;
        InputStream httpInput = null;
        OutputStream httpOutput = null;
        final String normalizedUrl = url.trim();
        final String[] parts = splitUrl(normalizedUrl);
        final String host = parts[0];
        String requestPath = null;
        this.cancelled = false;
        for (int attempts = 0; attempts < 2 && !this.cancelled; ++attempts) {
            if (requestPath == null) {
                requestPath = parts[1];
            }
            // Each attempt opens its own connection; the last one was closed in finally.
            httpConn = null;
            httpInput = null;
            httpOutput = null;
            try {
                try {
                    try {
                        if (Logger.isEnabled()) {
                            HttpDownloader.log.debug("HttpNetwork parameter network_name:" + this.networkName + ",userProxy:" + this.useProxy + ",proxyAddress:" + this.proxyAddress + ",request url:" + url);
                            HttpDownloader.log.flush();
                        }
                        // On cmwap the path is sent to the given proxy, to a fixed default proxy
                        // when useProxy is set with a blank address, or directly to the host.
                        // Other networks open the URL exactly as given.
                        if ("cmwap".equals(this.networkName)) {
                            if (this.useProxy && (this.proxyAddress == null || this.proxyAddress.trim().length() <= 0)) {
                                httpConn = (HttpConnection)Connector.open("http://10.0.0.172:80" + requestPath);
                            }
                            else if (this.useProxy) {
                                httpConn = (HttpConnection)Connector.open("http://" + this.proxyAddress + requestPath);
                            }
                            else {
                                httpConn = (HttpConnection)Connector.open("http://" + host + requestPath);
                            }
                        }
                        else {
                            httpConn = (HttpConnection)Connector.open(url);
                        }
                    } catch (ConnectionNotFoundException esFound) {
                        response.setCode(10001);
                    } catch (SecurityException e){
                        response.setCode(10002);
                    } catch (IOException e){
                        response.setCode(10003);
                    }
                    if (httpConn == null) {
                        // nothing could be opened; the error code stays in the response
                        httpInput = null;
                        httpOutput = null;
                        continue;
                    }

                    if (sendData != null) {
                        httpConn.setRequestMethod("POST");
                    }
                    // X-Online-Host carries the real host, because a proxied request opens the
                    // proxy's address instead of it.
                    httpConn.setRequestProperty("X-Online-Host", host);
                    if (this.cookie != null) {
                        httpConn.setRequestProperty("Cookie", this.cookie);
                    }
                    httpConn.setRequestProperty("Accept", "*/*");
                    httpConn.setRequestProperty("Accept-Charset", "utf-8");
                    if (sendData != null) {
                        httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                    }
                    // Asks for rangeSize bytes starting at rangeStart, inclusive at both ends; for
                    // example, start 100 and size 50 sends bytes=100-149.
                    if (rangeStart >= 0) {
                        httpConn.setRequestProperty("RANGE", "bytes=" + rangeStart + "-" + (rangeStart + rangeSize - 1));
                    }
                    httpConn.setRequestProperty("Connection", "Keep-Alive");
                    if (sendData != null) {
                        httpOutput = ((OutputConnection)httpConn).openOutputStream();
                        httpOutput.write(sendData);
                    }
                    // A cancel during the upload ends the request with null; the finally block
                    // still closes everything.
                    if (this.cancelled) {
                        return null;
                    }
                    httpInput = ((InputConnection)httpConn).openInputStream();
                    this.contentLength = ((ContentConnection)httpConn).getLength();
                    final int code = httpConn.getResponseCode();
                    response.setCode(code);
                    // For range requests, 416 returns an empty body. Any answer other than 206
                    // with a Content-Range header returns only the code.
                    if (rangeStart >= 0) {
                        if (code == 416) {
                            response.setBody(new byte[0]);
                            return response;
                        }
                        if (code != 206 || httpConn.getHeaderField("Content-Range") == null) {
                            return response;
                        }
                    }
                    if (code == 404) {
                        return response;
                    }
                    // A 3xx answer sets the next attempt to request the original path again.
                    if (code >= 300 && code < 400) {
                        String location = httpConn.getHeaderField("Location");
                        if (location == null) {
                            location = httpConn.getHeaderField("location");
                        }
                        // the original path is requested again
                        requestPath = splitUrl(normalizedUrl)[1];
                    }
                    else {
                        String contentType = httpConn.getHeaderField("Content-Type");
                        if (contentType == null) {
                            contentType = httpConn.getHeaderField("content-type");
                        }
                        // A WML answer is never returned: the text after the host in the page
                        // becomes the next path, and the loop tries again. A null result falls
                        // back to the URL path.
                        if (contentType != null && contentType.toLowerCase().indexOf("wml") >= 0) {
                            requestPath = this.extractValue(httpConn, httpInput, httpOutput, host);
                            continue;
                        }
                        else {
                            final String c = httpConn.getHeaderField("Set-Cookie");
                            if (c != null) {
                                this.cookie = c;
                            }
                            response.setContentType(contentType);
                            // A declared length of zero is retried with the URL path instead of
                            // being returned as an empty body.
                            if (this.contentLength == 0L) {
                                requestPath = null;
                                continue;
                            }
                            // For an unknown (negative) length, bytes are read until the end of
                            // the stream or a cancel, without updating bytesRead.
                            if (this.contentLength <= 0L) {
                                final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                                int ch;
                                while ((ch = httpInput.read()) >= 0 && !this.cancelled) {
                                    bout.write(ch);
                                }
                                response.setBody(bout.toByteArray());
                                return response;
                            }
                            // For a known length, one byte is read at a time and bytesRead is
                            // updated after each, so getBytesRead tracks progress. Reading stops
                            // at the declared length or on cancel, and a cancelled read returns
                            // the partial body.
                            final ByteArrayOutputStream data = new ByteArrayOutputStream();
                            final byte[] buffer = new byte[1];
                            int totalRead = 0;
                            while (true) {
                                final int read = httpInput.read(buffer, 0, 1);
                                if (read <= 0) {
                                    break;
                                }
                                data.write(buffer, 0, read);
                                totalRead += read;
                                this.bytesRead = totalRead;
                                if (totalRead == this.contentLength || this.cancelled) {
                                    break;
                                }
                            }
                            // A stream that ends before the declared length has broken off (a host
                            // may report that as the end): a failure, not a short body.
                            if (totalRead < this.contentLength && !this.cancelled) {
                                throw new EOFException();
                            }
                            response.setBody(data.toByteArray());
                            return response;
                        }
                    }
                }
                catch (Throwable t) {
                    AppPlatform.logError(t.getMessage());
                    // A host that connects only when the streams open (MicroEmulator) fails here:
                    // the same codes as a failed open tell the causes apart.
                    if (t instanceof ConnectionNotFoundException) {
                        response.setCode(10001);
                    } else if (t instanceof SecurityException) {
                        response.setCode(10002);
                    } else if (t instanceof IOException) {
                        response.setCode(10003);
                    }
                    // Resetting the path makes a second attempt use the URL's own path, even after
                    // a WML-derived one.
                    requestPath = null;
                }
            }
            finally {
                closeAll(httpConn, httpInput, httpOutput);
            }
        }
        return response;
    }
    
    private static final String[] splitUrl(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        final int slashPos = url.indexOf('/');
        if (slashPos < 0) {
            return new String[] { url, "/" };
        }
        return new String[] { url.substring(0, slashPos), url.substring(slashPos) };
    }
    
    @Override
    public final void cancel() {
        this.cancelled = true;
    }
    
    static {
        log = Logger.getInstance();
    }
}
