/*
 * Wraps a BouncyCastle ProtocolVersion so that versions compare by value: equals and hashCode both
 * delegate to the wrapped version, so two wrappers of one version are equal.
 */
package renralia;

import org.bouncycastle.crypto.tls.ProtocolVersion;

/**
 * A protocol version (BouncyCastle's ProtocolVersion); DEFAULT is TLS 1.0.
 */
public final class TlsVersion {
	public static final TlsVersion DEFAULT = new TlsVersion(ProtocolVersion.TLSv10);

	final ProtocolVersion version;

	public TlsVersion(final ProtocolVersion version) {
		this.version = version;
	}

	public final boolean equals(final Object other) {
		return (other instanceof TlsVersion) && version.equals(((TlsVersion) other).version);
	}

	public final int hashCode() {
		return version.hashCode();
	}
}
