/*
 * Stand-in for MicroEmulator's http:// and https:// handlers (org.microemu.cldc.http.Connection
 * and its https subclass), which read the body through java.net.HttpURLConnection.getInputStream
 * and so throw for a status of 400 or more. As MIDP says, the body of a reply of any status is
 * readable: for >= 400 openInputStream hands over the error stream. Everything else is the host's.
 * Reached through Connector.open("http://...") once Standins.install() has run.
 */
package standins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

final class ErrorBodyHttp extends org.microemu.cldc.http.Connection {

    public InputStream openInputStream() throws IOException {
        InputStream body = errorBody(cn);
        if (body == null)
            return super.openInputStream();
        connected = true;
        return body;
    }

    /** The error body when cn answered >= 400 (empty if it sent none), else null. */
    static InputStream errorBody(URLConnection cn) throws IOException {
        if (!(cn instanceof HttpURLConnection) || ((HttpURLConnection) cn).getResponseCode() < 400)
            return null;
        InputStream err = ((HttpURLConnection) cn).getErrorStream();
        return err != null ? err : new ByteArrayInputStream(new byte[0]);
    }

    static final class Secure extends org.microemu.cldc.https.Connection {

        public InputStream openInputStream() throws IOException {
            InputStream body = errorBody(cn);
            if (body == null)
                return super.openInputStream();
            connected = true;
            return body;
        }
    }
}
