package renralia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Klient HTTP/1.0+1.1
 *
 * @see HttpRequestBase
 * @see PlainHttpRequest
 */
public class HttpClient {
    private byte mode;

    private int bytesSent;

    private int bytesReceived;

    /**
     * Maps a request URL or host to an override host; createRequest and track apply it through
     * request.setConnectHost.
     */
    private Hashtable hostOverrides = new Hashtable();

    private Hashtable headers = new Hashtable();

    /**
     * Set once a request ends with result 3, and never reset. After that, every new request is
     * created as a persistent PlainHttpRequest.
     */
    private boolean upgraded = false;

    /**
     * Creates a new <code>HttpClient</code> instance.
     */
    public HttpClient() {
        setHeader("User-Agent", CodedInputStream.buildUserAgent((String) null));
    }

    /**
     * Zwraca instancje nowego zapytania
     */
    public HttpRequestBase createRequest(String url) {
        HttpRequestBase request = null;

        // Mode 1 is set by track after the first result of 3; until then requests are created as
        // HttpRequest.
        if (mode == 1) {
            request = new PlainHttpRequest(url, this, null, upgraded);
        } else {
            request = new HttpRequest(url, this); 
        }

        // Client-wide headers, such as User-Agent, are copied into each new request when it is
        // created; changing them later does not touch requests already built.
        for (Enumeration enumeration = headers.keys(); enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();

            request.setDefaultHeader(key, (String) headers.get(key));
        }

        String overrideHost = (String) hostOverrides.get(request.getConnectHost());

        if (overrideHost != null) {
            request.setConnectHost(overrideHost);
        }

        return request;
    }

    /**
     * Pobiera zapytanie o podanym hoœcie
     */
    public void fetch(HttpRequestBase request) {
        send(null, "GET", null, request);
    }

    /**
     * Tworzy i pobiera zapytanie o danym hoœcie
     */
    public HttpRequestBase get(String address) {
        return send(address, "GET", null, null);
    }

    /**
     * Wysy³a POST do danego hosta z podanym body
     */
    public void post(HttpRequestBase request, byte[] bytes) {
        send(null, "POST", bytes, request);
    }

    /**
     * Wysy³a PUT do danego hosta z podanym body
     */
    public void put(HttpRequestBase request, byte[] bytes) {
        send(null, "PUT", bytes, request);
    }

    /**
     * Wysy³a DELETE do danego hosta z podanym body
     */
    public void delete(HttpRequestBase request, byte[] bytes) {
        send(null, "DELETE", bytes, request);
    }

    private HttpRequestBase send(String address, String method, byte[] body, HttpRequestBase request) {
        // The URL prefix is checked only when a new request has to be built. An existing request
        // is sent as it is, and address is then never read.
        if ((request == null)
                && !address.startsWith("http://")
                && !address.startsWith("https://")) {
            throw new IllegalArgumentException(
                "URL must start with \"http://\" or \"https://\"!");
        }

        if (request == null) {
            request = createRequest(address);
        }

        request.setMethod(method);
        if (body != null) {
            request.setBody(body);
        }

        track(request);

        return request;
    }

    /**
     * Œledzi po³¹czenie, tzn. zlicza ile przys³ano/wys³ano danych oraz ewentualnie prze³¹cza siê na PlainHttpRequest
     */
    private synchronized void track(HttpRequestBase request) {
        request.start();

        // When result is 3 the request is run again once: an HttpRequest is rebuilt as a
        // PlainHttpRequest, and a PlainHttpRequest is made persistent and re-sent.
        if (!upgraded && (request.getResult() == 3)) {
            if (request instanceof HttpRequest) {
                setMode((byte) 1);
                upgraded = true;

                PlainHttpRequest plainRequest = new PlainHttpRequest(request, null, true);
                String overrideHost = (String) hostOverrides.get(plainRequest.getConnectHost());

                if (overrideHost != null) {
                    plainRequest.setConnectHost(overrideHost);
                }

                plainRequest.start();
                ((HttpRequest)request).copyResponse(plainRequest);
            } else if (request instanceof PlainHttpRequest) {
                upgraded = true;
                ((PlainHttpRequest)request).setPersistent(true);
                request.start();
            }
        }

        // State 1 means the connection closed after a status line was read; failed requests add
        // nothing to the counters.
        if (request.getState() == 1) {
            byte[] bytes = request.getBody();

            if (bytes != null) {
                bytesSent += bytes.length;
            }

            bytes = request.getResponseBody();

            if (bytes != null) {
                bytesReceived += bytes.length;
            }
        }
    }

    /**
     * Ustawia tryb tworzenia zapytañ
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Zwraca tryb tworzenia zapytañ
     */
    public byte getMode() {
        return mode;
    }

    /**
     * Ustawia domyœlny adres URL dla danego hosta
     */
    public void setHostOverride(String host, String overrideHost) {
        hostOverrides.put(host, overrideHost);
    }

    /**
     * Ustawia nag³ówek User-Agent
     */
    public void setUserAgent(String userAgent) {
        if (userAgent != null) {
            setHeader("User-Agent", userAgent);
        }
    }

    /**
     * Ustawia domyœlny nag³ówek dla wszystkich zapytañ
     */
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Zwraca informajce o iloœci wys³anych danych
     */
    public int getBytesSent() {
        return bytesSent;
    }

    /**
     * Zwraca informajce o iloœci otrzymanych danych
     */
    public int getBytesReceived() {
        return bytesReceived;
    }
}
