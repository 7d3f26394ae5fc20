/*
 * Adapts BouncyCastle's TlsClientContext to the CipherContext type by holding one context and
 * forwarding each of its methods to it unchanged.
 */
package renralia;

import java.security.SecureRandom;

import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.SecurityParameters;
import org.bouncycastle.crypto.tls.TlsClientContext;

/**
 * The handshake state (BouncyCastle's TlsClientContext): randoms, master secret and versions.
 */
public final class CipherContext implements TlsClientContext {
	/**
	 * Every getter and setter goes through this one context; the class keeps no state of its own.
	 */
	private final TlsClientContext context;

	public CipherContext(final TlsClientContext context) {
		this.context = context;
	}

	public final SecureRandom getSecureRandom() {
		return context.getSecureRandom();
	}

	public final SecurityParameters getSecurityParameters() {
		return context.getSecurityParameters();
	}

	public final ProtocolVersion getClientVersion() {
		return context.getClientVersion();
	}

	public final ProtocolVersion getServerVersion() {
		return context.getServerVersion();
	}

	public final Object getUserObject() {
		return context.getUserObject();
	}

	public final void setUserObject(final Object userObject) {
		context.setUserObject(userObject);
	}
}
