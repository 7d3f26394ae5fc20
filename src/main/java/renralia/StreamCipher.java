package renralia;

import org.bouncycastle.crypto.engines.RC4Engine;

/**
 * RC4 (BouncyCastle's RC4Engine); the same key stream enciphers and deciphers.
 */
public final class StreamCipher extends RC4Engine {
	public final void init(final KeyParameter key) {
		// RC4 ignores the direction flag, so true serves for both enciphering and deciphering.
		init(true, key);
	}

	public final void process(final byte[] in, final int inOff, final int len, final byte[] out,
			final int outOff) {
		processBytes(in, inOff, len, out, outOff);
	}
}
