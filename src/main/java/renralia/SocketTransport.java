package renralia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketTransport implements Runnable {
    private String host;

    private String proxyHost;

    private String userAgent;

    private int port;

    int keepAliveInterval;

    private SocketConnection socket;

    private InputStream input;

    private OutputStream output;

    private ConnectionListener listener;

    /**
     * True from open until the read loop ends, a connect fails or the writer stops; both threads
     * loop on it.
     */
    boolean open;

    /**
     * Set by close so the writer stops once the queue is empty.
     */
    boolean closeRequested;

    private boolean threaded = true;

    private boolean keepAliveSupported = true;

    private boolean secure;

    /**
     * Outgoing byte arrays, written in order by processQueue.
     */
    Vector pending;

    renralia.SenderThread writer;

    /**
     * Monitor the writer waits on; send and close notify it.
     */
    Object lock = new Object();

    byte[] keepAlivePacket;

    private DefaultCipherSpec cipherSpec;

    private boolean tls = false;

    public final void setTls(boolean val) {
        tls = val;
    }

    public final boolean isTls() {
        return tls;
    }

    private static class SenderThread extends Thread {
        private SocketTransport connection;

        private SenderThread(SocketTransport connection) {
            this.connection = connection;
        }

        public final void run() {
            while (connection.open) {
                SocketTransport.processQueue(connection);
            }

            connection = null;
        }
    }

    public SocketTransport(ConnectionListener listener) {
        this.listener = listener;
        pending = new Vector();
        cipherSpec = new DefaultCipherSpec();
    }

    /**
     * Accepts "host" or "host:port". A port in the string replaces the setPort value: "h:8080"
     * uses 8080, while "h" keeps the earlier port.
     */
    public final void connect(String address, boolean secured) {
        String[] parts = HttpRequestBase.splitUrl(address);

        host = parts[0];

        if (parts[1] != null) {
            port = Integer.parseInt(parts[1]);
        }

        open(host, port, secured);
    }

    public final void open(String host, int port, boolean secured) {
        // If already open, the call does nothing.
        if (open) {
            return;
        }

        // The previous connection's writer ends once it sees closeRequested; left running, it
        // would see the flag cleared below and then close the new streams and drop the new writer.
        Thread previous = writer;
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException ignored) {
            }
        }

        open = true;
        this.host = host;
        this.port = port;
        secure = secured;
        closeRequested = false;
        // Data queued for a previous connection is dropped.
        pending.removeAllElements();

        if (threaded) {
            writer = new renralia.SenderThread(this, (byte) 0);

            writer.start();

            new Thread(this).start();
        } else {
            // Unthreaded, the connect and the whole read loop run on the caller's thread, so open
            // returns only after the listener's onClose.
            run();
        }
    }

    public final void reconnect() {
        open(host, port, secure);
    }

    public final void setPort(int value) {
        port = value;
    }

    public final void close() {
        // Unthreaded, the streams close at once. Threaded, the flag and notify let the writer
        // empty the queue, stop, and close the streams itself.
        if (!threaded) {
            closeStreams();

            return;
        }

        closeRequested = true;

        synchronized (lock) {
            if (writer == null) {
                return;
            }

            lock.notify();
        }
    }

    void closeStreams() {
        pending.removeAllElements();

        try {
            input.close();
        } catch (Exception ignored) {
        }

        try {
            output.close();
        } catch (Exception ignored) {
        }

        try {
            ((Connection) socket).close();
        } catch (Exception ignored) {
        }

        input = null;
        output = null;
        socket = null;
    }

    public final void send(byte[] bytes) {
        if (!threaded) {
            writeDirect(bytes);

            return;
        }

        // Threaded with no writer running, the data is dropped.
        if (writer == null) {
            return;
        }

        pending.addElement(bytes);

        // Notifying under the lock after adding pairs with the emptiness check that processQueue
        // makes under the same lock, so a wakeup cannot be lost.
        synchronized (lock) {
            if (writer == null) {
                return;
            }

            lock.notify();
        }
    }

    void writeDirect(byte[] bytes) {
        try {
            output.write(bytes);
            output.flush();
        } catch (Exception e) {
            // A failed write closes the connection.
            close();
        }
    }

    public final void setProxy(String value) {
        // The proxy only takes effect at the next open.
        if (open) {
            throw new IllegalStateException("Can't be in connected state");
        }

        proxyHost = value;
    }

    public final String getProxy() {
        return proxyHost;
    }

    public final void setUserAgent(String value) {
        userAgent = value;
    }

    public final void setThreaded(boolean val) {
        threaded = val;
    }

    public final void setKeepAlive(byte[] packet, int interval) {
        keepAlivePacket = packet;
        keepAliveInterval = interval;
    }

    public final boolean isKeepAliveSupported() {
        return keepAliveSupported;
    }

    public final void run() {
        listener.onOpen();

        Exception ex;

        try {
            // Without a proxy, the socket goes straight to host:port; with one, it goes to the
            // proxy and tunnels with CONNECT.
            String host2 = ((proxyHost == null) || (proxyHost.length() == 0))
                    ? (host + ':' + port) : proxyHost;

            socket = ((SocketConnection) Connector.open(((secure && !tls)
                    ? "ssl://" : "socket://") + host2));

            try {
                // Failures of either socket option are ignored; keepAliveSupported records only
                // whether the second one succeeded.
                socket.setSocketOption((byte) 0, 0);
            } catch (Exception ignored) {
            }

            try {
                socket.setSocketOption((byte) 2, 0);
                keepAliveSupported = true;
            } catch (Exception e) {
                keepAliveSupported = false;
            }

            input = ((InputConnection) socket).openInputStream();
            output = ((OutputConnection) socket).openOutputStream();

            if ((proxyHost != null) && (proxyHost.length() != 0)) {
                String request = new StringBuffer("CONNECT ").append(host)
                                                             .append(':')
                                                             .append(port)
                                                             .append(" HTTP/1.0")
                                                             .append("\r\n")
                                                             .append("User-Agent: ")
                                                             .append(userAgent)
                                                             .append("\r\n\r\n")
                                                             .toString();
                // Threaded, this queues the data for the writer; unthreaded, it writes directly.
                send(request.getBytes());

                int i = 0;
                int c;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // i counts how much of CR LF CR LF has matched so far, and a mismatch resets it.
                // Reading stops right after the blank line that ends the proxy reply, or at end of
                // stream.
                while (i != 4) {
                    if ((c = input.read()) == -1) {
                        break;
                    }

                    if (((c == '\r') && ((i == 0) || (i == 2)))
                            || ((c == '\n') && ((i == 1) || (i == 3)))) {
                        i++;
                    } else {
                        i = 0;
                    }

                    bos.write(c);
                }

                request = bos.toString().toLowerCase();

                // The reply must hold a 200 status for HTTP/1.0 or 1.1, in any case.
                if ((request.indexOf("http/1.0 200") == -1)
                        && (request.indexOf("http/1.1 200") == -1)) {
                    throw new Exception("Proxy connection error");
                }
            }

            // Wrapping happens after any tunnel is up, so the CONNECT exchange above stays
            // unwrapped.
            if (secure && tls) {
                TlsStream tlsInstance = new TlsStream(input,
                        output);

                tlsInstance.setCipherSpec(cipherSpec);

                input = tlsInstance.getInputStream();
                output = tlsInstance.getOutputStream();
            }
        } catch (Exception e) {
            ex = e;
            open = false;
            close();

            byte val;

            // Failures map to 2 for a SecurityException, 3 when ByteCodec.isConnectionError
            // accepts the exception, and 1 otherwise.
            if (ex instanceof SecurityException) {
                val = 2;
            } else if (ByteCodec.isConnectionError(ex)) {
                val = 3;
            } else {
                val = 1;
            }

            listener.onError(val, ex);

            return;
        }

        // Value 0 with no exception tells the listener the streams are ready; PlainHttpRequest
        // writes its request at this point.
        listener.onError((byte) 0, null);

        //Wielkosc kolejnego odczytu
        int readSize = listener.getReadSize();
        int i = 0;

        //Pakiet
        byte[] packet = new byte[readSize];

        // Fills packet until it holds exactly the number of bytes the listener asked for, and only
        // then delivers it. Short reads shrink the next read to the bytes still missing. A read
        // size of 0 from the listener ends the loop.
        try {
            int len;

            // Example: with readSize 4096, a read returning 1000 sets i=1000 and the next read to
            // 3096; only a full packet reaches onPacket.
            while (open && (input != null) && (readSize != 0)) {
                byte[] buffer = new byte[readSize];

                len = input.read(buffer);

                if (len == -1) {
                    break;
                }

                for (int p = i; (p - i) < len; p++) {
                    packet[p] = buffer[p - i];
                }

                i += len;

                //Przys³ano pakiet
                if (i == packet.length) {
                    //Wywo³anie listenera
                    try {
                        //Czytanie pakietu
                        listener.onPacket(packet);
                    } catch (Exception exception) {
                    }

                    //Je¿eli po³¹czenie nadal podtrzymane, tworzymy tablice pakietu
                    if (open) {
                        try {
                            // The listener's size for the next packet; 0 ends the loop.
                            readSize = listener.getReadSize();
                        } catch (Exception exception) {
                            throw exception;
                        }

                        i = 0;

                        //Czysta tablica
                        packet = new byte[readSize];
                    }
                } else {
                    readSize = packet.length - i;
                }
            }
        } catch (Exception ignored) {
        }

        //Potrzebne w razie wyj¹tków
        open = false;
        // Reached on end of stream, on a read error and on a 0 read size alike; close lets the
        // writer shut down.
        close();
        listener.onClose();
    }

    static void processQueue(SocketTransport connection) {
        try {
            // Not open: waits up to a second for a notify, then the check below closes the streams
            // and clears writer.
            if (!connection.open) {
                synchronized (connection.lock) {
                    try {
                        connection.lock.wait(1000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } else {
                try {
                    // An empty queue throws NoSuchElementException here, which leads to the wait
                    // below.
                    byte[] arr = (byte[]) connection.pending.firstElement();
                    connection.pending.removeElementAt(0);
                    connection.output.write(arr);
                    connection.output.flush();
                } catch (NoSuchElementException empty) {
                    synchronized (connection.lock) {
                        try {
                            // Waits only while nothing is queued and no close is requested; doing
                            // this under the lock keeps a send or close between the check and the
                            // wait from being missed.
                            if (connection.pending.isEmpty() && !connection.closeRequested)
                                connection.lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    if (connection.closeRequested) {
                        connection.open = false;
                    }
                }
            }
        } catch (Exception e) {
            // A write failure ends the connection.
            connection.open = false;
        }

        if (!connection.open) {
            // In threaded mode the writer, not close, releases the streams; clearing writer makes
            // later sends drop their data.
            connection.closeStreams();
            connection.writer = null;
        }
    }
}
