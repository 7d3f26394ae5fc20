/*
 * Holds the state of one HTTP request and its response: URL, owning client, method, body, outgoing
 * headers, numeric state and result, response code and headers, and any error. Subclasses supply
 * start, the response body and the connect host. The static splitUrl breaks an address into host,
 * port and path, both for subclasses and for the socket layer.
 */
package renralia;

import java.util.Hashtable;

public abstract class HttpRequestBase {
    protected String url;

    protected HttpClient client;

    protected boolean async;

    protected String method;

    protected byte[] body;

    protected Hashtable headers = new Hashtable();

    protected byte state;

    protected byte result;

    protected int responseCode;

    protected Hashtable responseHeaders = new Hashtable();

    protected Exception error;

    /**
     * Creates a new <code>HttpRequestBase</code> instance.
     *
     * @param address URL do nawi¹zania po³¹czenia
     * @param client  klient który obs³ugje to po³¹czenie
     */
    public HttpRequestBase(String address, HttpClient client) {
        // Normalized through ByteCodec.normalizeUrl; subclasses split this stored form rather than
        // the raw address.
        this.url = ByteCodec.normalizeUrl(address);
        this.client = client;
        this.headers = new Hashtable();
    }

    /**
     * Shares the source's headers table and body array by reference, so a header added to the copy
     * also shows in the source; response fields start empty.
     */
    public HttpRequestBase(HttpRequestBase request) {
        url = request.url;
        client = request.client;
        async = request.async;
        method = request.method;
        body = request.body;
        headers = request.headers;
    }

    /**
     * Ustawia metode zapytania
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Ustawia nag³ówek w new zapytaniu HTTP
     */
    public final void setDefaultHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Zwraca dany nag³ówek z danego new zapytania HTTP
     */
    public final String getResponseHeader(String key) {
        // The parser stores header names lowercased, so a mixed-case key misses at first and is
        // retried lowercased. The value is lowercased too, and null comes back when neither lookup
        // finds it.
        String value = (String) responseHeaders.get(key);

        if (value == null) {
            value = (String) responseHeaders.get(key.toLowerCase());
        }

        if (value != null) {
            value = value.toLowerCase();
        }

        return value;
    }

    /**
     * Ustawia body zapytania
     */
    public final void setBody(byte[] bytes) {
        body = bytes;
    }

    public final byte[] getBody() {
        return body;
    }

    public abstract void start();

    /**
     * Odbiera tekst, null jeœli nie dosta³o odpowiedzi
     */
    public abstract byte[] getResponseBody();

    public final int getResponseCode() {
        return responseCode;
    }

    public final byte getState() {
        return state;
    }

    public final int getResult() {
        return result;
    }

    public abstract void setConnectHost(String host);

    public abstract String getConnectHost();

    public final Exception getError() {
        return error;
    }

    public final String getResponseText() {
        return DateTextUtil.decodeUtf8(getResponseBody());
    }

    /**
     * Rozdziela URL na 3 czêœci, host, port i œcie¿ke
     */
    public static String[] splitUrl(String address) {
        String[] parts = new String[3];
        int i = 0;

        if (address.startsWith("http://")) {
            i = 7;
        } else if (address.startsWith("https://")) {
            i = 8;
        }

        int k = address.indexOf(':', i);
        int l = address.indexOf('/', i);

        // A colon but no slash after the scheme gives host and port only.
        if ((k != -1) && (l == -1)) {
            parts[0] = address.substring(i, k);
            parts[1] = address.substring(k + 1);

            return parts;
        }

        if ((k != -1) && (k < l)) {
            parts[0] = address.substring(i, k);
            parts[1] = address.substring(k + 1, l);
            parts[2] = address.substring(l);

            return parts;
        }

        if (l != -1) {
            parts[0] = address.substring(i, l);
            parts[2] = address.substring(l);

            return parts;
        }

        if (l != -1) {
            throw new IllegalArgumentException("Not supported case");
        }

        // With neither a colon nor a slash, the whole remainder is the host.
        parts[0] = address.substring(i);

        return parts;
    }

    /**
     * Zamienia liczbe na ileœ tam bitow¹
     */
    public static void writeInt(int value, byte[] dst, int offset) {
        // Big-endian: 0x01020304 becomes bytes 01 02 03 04 at offset to offset+3, so dst needs
        // four bytes from offset.
        dst[offset++] = (byte) (value >> 24);
        dst[offset++] = (byte) (value >>> 16);
        dst[offset++] = (byte) (value >>> 8);
        dst[offset++] = (byte) value;
    }
}
