/*
 * Carries out an HTTP/1.1 exchange over a SocketTransport by acting as its listener. start resets
 * the parse state and opens the connection. When the transport reports ready through onError with
 * value 0, the request line, headers and body are written. onPacket then reads the status line and
 * headers byte by byte, and the body by Content-Length, until close, or as chunked encoding.
 * onClose and onError set the final state and result, and getResponseBody returns the collected
 * bytes.
 */
package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class PlainHttpRequest extends HttpRequestBase implements ConnectionListener {
    /**
     * Set from the URL scheme; it picks port 443 over 80 in start and is passed to the transport's
     * connect.
     */
    private final boolean secure;

    private String path = "/";

    /**
     * Connect target, either "host" or "host:port", or the proxy host. A port written here
     * replaces the default that start sets on the transport.
     */
    private String host;

    private ByteArrayOutputStream responseBuffer;

    private ByteArrayOutputStream chunkBuffer;

    private SocketTransport connection;

    /**
     * 0 while reading the status line, 1 while reading headers, 2 while reading the body.
     */
    private byte parseState;

    /**
     * Stan parsowania chunków:
     * 0 - wielkoœci chunka
     * 1 - rozszerzenia
     * 2 - sam chunk
     * 3 - line feed
     * 4 - ostatni chunk
     */
    private byte chunkState;

    /**
     * Number of bytes the transport must collect before its next onPacket call; 0 ends its read
     * loop.
     */
    private int readSize;

    /**
     * 1 stands for no Content-Length seen, and the body is then read one byte at a time until the
     * connection closes.
     */
    private int contentLength;

    /**
     * Liczba bajtów pozosta³ych do odczytania z bie¿¹cego chunka lub body
     */
    private int remaining;

    /**
     * Maksymalna wielkoœæ pojedynczego odczytu body
     */
    private static final int READ_BLOCK_SIZE = 4096;

    private boolean chunked;

    private boolean persistent = false;

    public final void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Caps one read at READ_BLOCK_SIZE: 10000 remaining gives 4096, while 300 remaining gives 300.
     */
    private int nextReadSize() {
        return (remaining < READ_BLOCK_SIZE) ? remaining : READ_BLOCK_SIZE;
    }

    /**
     * Tworzy now¹ instancje nowego zapytania HTTP
     */
    public PlainHttpRequest(String address, HttpClient client, String proxyHost, boolean persistent) {
        super(address, client);
        this.persistent = persistent;
        // Taken from the raw address, not the normalized url.
        secure = address.startsWith("https://");

        String[] parts = splitUrl(url);

        host = parts[0];

        if (parts[1] != null) {
            host = host + ":" + parts[1];
        }

        // The Host header gets the name without the port, while host keeps the port for the
        // connection.
        setDefaultHeader("Host", parts[0]);

        // With no override, the request path is the URL's path part. With an override, host
        // becomes proxyHost and the full URL is sent as the path, proxy style.
        if (proxyHost == null) {
            setMethodAndPath("GET", parts[2]);
        } else {
            host = proxyHost;
            setMethodAndPath("GET", url);
        }
    }

    /**
     * Tworzy now¹ instancje nowego zapytania HTTP na podstawie innego zapytania
     */
    public PlainHttpRequest(HttpRequestBase request, String proxyHost, boolean persistent) {
        super(request);
        this.persistent = persistent;
        secure = url.startsWith("https://");

        String[] parts = splitUrl(url);

        host = parts[0];

        if (parts[1] != null) {
            host = host + ":" + parts[1];
        }

        setDefaultHeader("Host", parts[0]);

        if (proxyHost == null) {
            setMethodAndPath("GET", parts[2]);
        } else {
            host = proxyHost;
            setMethodAndPath("GET", url);
        }
    }

    /**
     * Ustawia metode i œcie¿ke zapytania
     */
    private void setMethodAndPath(String method, String path) {
        setMethod(method);

        if (path != null) {
            this.path = path;
        }
    }

    public final void start() {
        synchronized (this) {
            // A request that is still connecting cannot be restarted. State 3 marks this, and
            // onClose or onError replaces it.
            if (state == 3) {
                throw new IllegalStateException("Already connecting!");
            }

            state = 3;
        }

        // Parsing restarts with single-byte reads of the status line; the buffers are reused
        // across restarts.
        responseCode = 0;
        parseState = 0;
        readSize = 1;
        contentLength = 1;

        if (responseBuffer == null) {
            responseBuffer = new ByteArrayOutputStream();
        } else {
            responseBuffer.reset();
        }

        if (chunkBuffer != null) {
            chunkBuffer.reset();
        }

        responseHeaders.clear();

        // A POST without a body still sends Content-Length 0. Other methods without a body drop
        // any value left from an earlier start.
        if (body == null) {
            if (method.equals("POST")) {
                setDefaultHeader("Content-Length", "0");
            } else {
                headers.remove("Content-Length");
            }
        } else {
            setDefaultHeader("Content-Length", String.valueOf(body.length));
        }

        connection = new SocketTransport(this);

        if (!secure) {
            connection.setPort(80);
        } else {
            connection.setPort(443);
        }

        connection.setThreaded(async);

        connection.setTls(persistent);

        connection.connect(host, secure);
    }

    public final void onClose() {
        synchronized (this) {
            // A parsed status code means a response arrived, giving state 1; otherwise the state
            // is 2.
            if (responseCode == 0) {
                state = 2;
            } else {
                state = 1;
            }
        }
    }

    public final int getReadSize() {
        return readSize;
    }

    public final void onPacket(byte[] bytes) {
        // In the body without chunking, each packet goes to responseBuffer. With a known length,
        // remaining shrinks and readSize reaches 0 once all is read: a length of 5000 reads 4096,
        // then 904, then stops.
        if (parseState == 2) {
            if (!chunked) {
                if (contentLength != 1) {
                    remaining -= bytes.length;
                    readSize = (remaining > 0) ? nextReadSize() : 0;
                }
            } else {
                switch (chunkState) {
                case 0:

                    // Hex size digits fall through to responseBuffer. CR is skipped, and LF parses
                    // the digits: "1a" means 26 bytes to read.
                    if (bytes[0] == '\r') {
                        return;
                    }

                    if (bytes[0] == '\n') {
                        chunkState = 2;
                        remaining = Integer.parseInt(responseBuffer
                                .toString(), 16);

                        // A zero size is the last chunk, after which state 4 swallows every byte,
                        // one at a time, until close. A negative size stops reading.
                        if (remaining == 0) {
                            chunkState = 4;
                            readSize = 1;
                        } else if (remaining < 0) {
                            readSize = 0;
                        } else {
                            readSize = nextReadSize();
                        }

                        responseBuffer.reset();

                        return;
                    }

                    // Chunk extensions after ';' are skipped in state 1 without buffering, so only
                    // the size digits reach parseInt.
                    if (bytes[0] == ';') {
                        chunkState = 1;

                        return;
                    }

                    break;

                case 1:

                    if (bytes[0] == '\r') {
                        return;
                    }

                    if (bytes[0] == '\n') {
                        chunkState = 2;
                        remaining = Integer.parseInt(responseBuffer
                                .toString(), 16);

                        if (remaining == 0) {
                            chunkState = 4;
                            readSize = 1;
                        } else if (remaining < 0) {
                            readSize = 0;
                        } else {
                            readSize = nextReadSize();
                        }

                        responseBuffer.reset();
                    }

                    return;

                case 2:
                    // The transport delivers exactly readSize bytes, so remaining reaches 0
                    // exactly at the chunk's end.
                    try {
                        chunkBuffer.write(bytes);
                    } catch (IOException ex) {
                    }

                    remaining -= bytes.length;

                    if (remaining > 0) {
                        readSize = nextReadSize();
                    } else {
                        chunkState = 3;
                        readSize = 1;
                    }

                    return;

                case 3:

                    // Waits for the LF after the chunk data, then falls through to return so the
                    // CR LF bytes are discarded.
                    if (bytes[0] == '\n') {
                        chunkState = 0;
                    }

                case 4:
                    return;
                }
            }

            try {
                responseBuffer.write(bytes);
            } catch (IOException ignored) {
            }

            return;
        }

        String line;
        int i;
        int j;

        // During the status line and headers, bytes come one at a time. CR is ignored, and every
        // byte other than LF is buffered until an LF completes the line.
        if (bytes[0] == '\r') {
            return;
        }

        if (bytes[0] != '\n') {
            try {
                responseBuffer.write(bytes);
            } catch (IOException ignored) {
            }

            return;
        }

        switch (parseState) {
        case 0:
            line = ByteCodec.decodeString(responseBuffer.toByteArray(), 0,
                    "Windows-1250");
            // For "HTTP/1.1 200 OK", i=9 and j=12, so responseCode is 200; a non-numeric code
            // leaves it at 0.
            i = line.indexOf(' ') + 1;
            j = line.indexOf(' ', i);

            try {
                responseCode = Integer.parseInt(line.substring(i, j));
            } catch (NumberFormatException e) {
            }

            line = line.substring(j + 1);
            parseState = 1;
            break;

        case 1:

            // An empty line ends the headers, and the body mode is chosen from Transfer-Encoding.
            if (responseBuffer.size() == 0) {
                parseState = 2;

                String te = getResponseHeader("Transfer-Encoding");

                if ((te != null) && te.equals("chunked")) {
                    chunked = true;
                    chunkState = 0;
                    readSize = 1;

                    if (chunkBuffer == null) {
                        chunkBuffer = new ByteArrayOutputStream();
                    } else {
                        chunkBuffer.reset();
                    }
                } else {
                    chunked = false;
                    remaining = contentLength;
                    readSize = (contentLength == 1) ? 1 : nextReadSize();
                }

                return;
            }

            line = ByteCodec.decodeString(responseBuffer.toByteArray(), 0,
                    "Windows-1250");
            // For "Content-Length: 42", i=15, so the name is the 14 characters before the colon;
            // the value is "42". Both are lowercased before storing.
            i = line.indexOf(' ');

            String name = line.substring(0, i - 1).toLowerCase();
            line = line.substring(i + 1).toLowerCase();
            responseHeaders.put(name, line);

            if (name.equals("content-length")) {
                // A negative length is ignored, which keeps the unknown-length sentinel.
                int length = Integer.parseInt(line);

                if (length >= 0) {
                    contentLength = length;
                }
            }

            break;

        default:
            return;
        }

        responseBuffer.reset();
    }

    public final void onError(byte value, Exception exception) {
        error = exception;

        // Value 0 is the transport's signal that the streams are open. The request is built as
        // request line, headers, blank line and body, then handed to the connection.
        if (value == 0) {
            StringBuffer sb = new StringBuffer();

            sb.append(method);
            sb.append(' ');
            sb.append(path);
            sb.append(" HTTP/1.1");
            sb.append('\r');
            sb.append('\n');

            for (Enumeration enumeration = headers.keys(); enumeration.hasMoreElements();) {
                String key = (String) enumeration.nextElement();

                sb.append(key);
                sb.append(':');
                sb.append(' ');
                sb.append(headers.get(key));
                sb.append('\r');
                sb.append('\n');
            }

            sb.append('\r');
            sb.append('\n');

            byte[] bytes;

            if (body == null) {
                bytes = new byte[sb.length()];
                ByteCodec.encode(bytes, 0, sb.toString(), "Windows-1250");
            } else {
                // The body is copied right after sb.length() bytes, which counts one byte per
                // header character.
                bytes = new byte[sb.length() + body.length];
                ByteCodec.encode(bytes, 0, sb.toString(), "Windows-1250");
                System.arraycopy(body, 0, bytes, sb.length(),
                        body.length);
            }

            connection.send(bytes);

            return;
        }

        synchronized (this) {
            state = 2;
        }

        // Any other value means failure: 2 for a security exception, 3 for a connection error and
        // 1 otherwise, as the transport classifies them.
        if (value == 2) {
            result = 2;
        } else if (value == 3) {
            result = 3;
        } else {
            result = 1;
        }
    }

    public final void onOpen() {}

    public final byte[] getResponseBody() {
        // Chunked data collects in chunkBuffer, with responseBuffer used only for size lines.
        // Before the first start this returns null.
        if (chunked) {
            return chunkBuffer.toByteArray();
        }

        if (responseBuffer == null) {
            return null;
        }

        return responseBuffer.toByteArray();
    }

    public final void setConnectHost(String host) {
        this.host = host;
    }

    public final String getConnectHost() {
        return host;
    }
}
