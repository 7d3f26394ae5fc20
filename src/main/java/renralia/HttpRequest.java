/*
 * Performs one HTTP exchange over the MIDP Generic Connection Framework and keeps the response
 * code, headers, date and body on the object. start resets the response fields and sets the
 * Content-Length header. It then runs connect on the caller's thread, or hands it to a
 * RequestThread when async is set. connect records the outcome in state and result. State 3 marks
 * a request in progress, and start refuses to begin again while it holds.
 */
package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpRequest extends HttpRequestBase {

    /**
     * Set only at the end of a successful connect, and cleared by start, so it stays null after a
     * failed attempt.
     */
    private byte[] responseBody;
    private long date;

    public HttpRequest(String url, HttpClient client) {
        super(url, client);
        method = "GET";
    }

    /**
     * Takes the outcome of another request without connecting. The header table and the body array
     * are shared by reference, so later changes to one request's response headers show in the
     * other. date is not copied.
     */
    public final void copyResponse(HttpRequestBase source) {
        this.responseBody = source.getResponseBody();
        this.state = source.state;
        this.result = source.result;
        this.responseCode = source.responseCode;
        this.responseHeaders = source.responseHeaders;
        this.error = source.error;
    }

    public final byte[] getResponseBody() {
        return responseBody;
    }

    public final void start() {
        synchronized(this) {
            // The check and the set share one lock, so two concurrent calls cannot both proceed.
            // connect later moves the state to 1 or 2.
            if (state == 3) {
                throw new IllegalStateException("Already connecting!");
            }
            state = 3;
        }
        responseCode = 0;
        date = 0L;
        result = 0;
        responseBody = null;
        responseHeaders.clear();
        // A GET without a body sends no Content-Length. Any other method without a body declares
        // 0, and a body declares its length; a 12-byte body gives "12".
        if (body == null) {
            if (method.equals("GET")) headers.remove("Content-Length"); else setDefaultHeader("Content-Length", "0");
        } else {
            setDefaultHeader("Content-Length", String.valueOf(body.length));
        }
        // With async set, start returns at once and the outcome appears later in state. Otherwise
        // connect has finished before start returns.
        if (async) new RequestThread(this).start(); else connect();
    }

    /**
     * On success state is 1 and responseBody holds the response; on failure state is 2, result 2 for
     * security, 3 for timeout, else 1.
     */
    void connect() {
        try {
            HttpConnection connection = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = null;
            OutputStream os = null;
            try {
                // The casts below throw ClassCastException when the URL does not yield an HTTP
                // connection. That exception is rethrown as IllegalArgumentException, and the
                // outer catch turns it into state 2 with result 1.
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(method);
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    connection.setRequestProperty(key, (String) headers.get(key));
                }
                if (body != null) {
                    os = ((OutputConnection) connection).openOutputStream();
                    os.write(body);
                }
                responseCode = connection.getResponseCode();
                try {
                    // If the date cannot be read, it stays 0 and the request does not fail.
                    date = connection.getDate();
                } catch (IOException ioe) {}
                // fetches all available response headers:
                int i = 0;
                // Header indexes are walked from 0 until getHeaderFieldKey returns null.
                while (true) {
                    String key = connection.getHeaderFieldKey(i);
                    String value = connection.getHeaderField(i);
                    if (key == null) break;
                    responseHeaders.put(key, value);
                    i++;
                }
                in = ((InputConnection) connection).openInputStream();
                // getLength returns -1 when the length is unknown. That sends the read to the else
                // branch, which reads single bytes until end of stream.
                int contentLength = (int) ((ContentConnection) connection).getLength();

                // With a known length, the buffer is filled in a loop because read may return
                // fewer bytes than asked. For example, a length of 1000 may arrive as 600 and then
                // 400.
                if (contentLength > 0) {
                    byte[] bytes = new byte[contentLength];
                    int j = 0;
                    do {
                        int bytesRead = in.read(bytes, j, contentLength - j);
                        if (bytesRead == -1) {
                            throw new IOException("Received content is shorter than defined Content-Length");
                        }
                        j += bytesRead;
                    } while (j < contentLength);
                    out.write(bytes);
                } else {
                    int inb;
                    while ((inb = in.read()) != -1) out.write(inb);
                }
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException("Not an HTTP URL");
            } finally {
                // Each close has its own try. A failure, or a stream that was never opened and is
                // still null, then does not stop the other closes.
                try {
                    in.close();
                } catch (Exception e) {}
                try {
                    os.close();
                } catch (Exception e) {}
                try {
                    connection.close();
                } catch (Exception e) {}
            }
            // The body is stored only after the streams close, so a failure while reading leaves
            // responseBody null.
            responseBody = out.toByteArray();
        } catch (Exception ex) {
            synchronized(this) {
                state = 2;
            }
            if (ex instanceof SecurityException) result = 2; else if (ByteCodec.isConnectionError(ex)) result = 3; else result = 1;
            error = ex;
            return;
        }
        synchronized(this) {
            state = 1;
        }
    }

    public final void setMethod(String method) {
        if (method.equals("PUT")) {
            this.method = "POST";
            if (url.indexOf('?') == -1) url += "?_method=PUT"; else url += "&_method=PUT";
        } else if (method.equals("DELETE")) {
            this.method = "POST";
            if (url.indexOf('?') == -1) url += "?_method=DELETE"; else url += "&_method=DELETE";
        } else {
            this.method = method;
        }
    }

    /**
     * Returns the response date header; 0 when absent.
     */
    public final long getDate() {
        return date;
    }

    public final void setConnectHost(String host) {
        String[] urlSplit = splitUrl(url);
        if (headers.get("Host") == null) headers.put("Host", urlSplit[0]);
        url = "http://" + host + urlSplit[2];
    }

    /**
     * Builds host, or host:port, from elements 0 and 1 of splitUrl, adding element 1 only when it
     * is not null.
     */
    public final String getConnectHost() {
        String[] out;
        out = splitUrl(url);
        String host = out[0];
        if (out[1] != null) host += ':' + out[1];
        return host;
    }

}
