package renralia;

import org.bouncycastle.crypto.tls.TlsFatalAlert;

/**
 * A fatal TLS alert (BouncyCastle's TlsFatalAlert); the handshake sends the alert code to the
 * peer before it rethrows.
 */
public final class ProtocolException extends TlsFatalAlert {
	/**
	 * alert is a TLS alert description code, carried on by TlsFatalAlert.
	 */
	public ProtocolException(final short alert) {
		super(alert);
	}
}
