/*
 * Forwards each TlsKeyExchange call unchanged to a single wrapped exchange, so whatever an earlier
 * call records in it is there for later calls. Callers drive it in handshake order: the server
 * certificate (process or skip), then the server key exchange (process or skip), the certificate
 * request check and the client credentials. generateClientKeyExchange comes before
 * generatePremasterSecret.
 */
package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.TlsCredentials;
import org.bouncycastle.crypto.tls.TlsKeyExchange;

/**
 * A TLS key exchange (BouncyCastle's TlsKeyExchange); CryptoUtils.keyExchangeFor gives the RSA one.
 */
public final class KeyExchange implements TlsKeyExchange {
	private final TlsKeyExchange exchange;

	KeyExchange(final TlsKeyExchange exchange) {
		this.exchange = exchange;
	}

	/**
	 * The skip calls take the place of handshake messages the server or client did not send.
	 */
	public final void skipServerCertificate() throws IOException {
		exchange.skipServerCertificate();
	}

	public final void processServerCertificate(final Certificate serverCertificate) throws IOException {
		exchange.processServerCertificate(serverCertificate);
	}

	public final void skipServerKeyExchange() throws IOException {
		exchange.skipServerKeyExchange();
	}

	public final void processServerKeyExchange(final InputStream is) throws IOException {
		exchange.processServerKeyExchange(is);
	}

	public final void validateCertificateRequest(final CertificateRequest request) throws IOException {
		exchange.validateCertificateRequest(request);
	}

	public final void skipClientCredentials() throws IOException {
		exchange.skipClientCredentials();
	}

	public final void processClientCredentials(final TlsCredentials credentials) throws IOException {
		exchange.processClientCredentials(credentials);
	}

	/**
	 * Writes the client's key exchange message to os; the premaster secret is requested after
	 * this.
	 */
	public final void generateClientKeyExchange(final OutputStream os) throws IOException {
		exchange.generateClientKeyExchange(os);
	}

	public final byte[] generatePremasterSecret() throws IOException {
		return exchange.generatePremasterSecret();
	}
}
