package renralia;

import org.bouncycastle.crypto.tls.ProtocolVersion;

/**
 * A protocol version (BouncyCastle's ProtocolVersion); DEFAULT is TLS 1.0.
 */
public final class CipherType {
	public static final CipherType DEFAULT = new CipherType(ProtocolVersion.TLSv10);

	final ProtocolVersion version;

	public CipherType(final ProtocolVersion version) {
		this.version = version;
	}

	public final boolean equals(final Object other) {
		return (other instanceof CipherType) && version.equals(((CipherType) other).version);
	}

	public final int hashCode() {
		return version.hashCode();
	}
}
