package renralia;

import org.bouncycastle.crypto.tls.TlsMac;

/**
 * The record HMAC (BouncyCastle's TlsMac); each compute counts one more record in the sequence
 * number.
 */
public final class MacEngine extends TlsMac {
	/**
	 * ctx supplies the protocol version that goes into each MAC.
	 */
	public MacEngine(final CipherContext ctx, final Hash digest, final byte[] key, final int offset,
			final int len) {
		super(ctx, digest, key, offset, len);
	}

	public final int macLength() {
		return getSize();
	}

	/**
	 * The MAC over sequence number, content type, version, length and data.
	 */
	public final byte[] compute(final short type, final byte[] data, final int offset, final int len) {
		// Must be called exactly once per record, in record order. An extra call shifts the
		// sequence number, and later MACs stop matching the peer's.
		return calculateMac(type, data, offset, len);
	}
}
