package renralia;

import org.bouncycastle.crypto.tls.Certificate;
import org.bouncycastle.crypto.tls.CertificateRequest;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsCredentials;

/**
 * TLS authentication that accepts every server certificate and offers no client certificate.
 */
public final class TrustAllAuthentication implements TlsAuthentication {
	public final void notifyServerCertificate(final Certificate serverCertificate) {
	}

	/**
	 * null offers no client certificate when the server asks for one; request is not read.
	 */
	public final TlsCredentials getClientCredentials(final CertificateRequest request) {
		return null;
	}
}
