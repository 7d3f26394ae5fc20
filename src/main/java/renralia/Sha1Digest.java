package renralia;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1 (BouncyCastle's SHA1Digest).
 */
public final class Sha1Digest extends SHA1Digest implements Hash {
	/**
	 * Both length and digestLength return 20, the SHA-1 digest size in bytes.
	 */
	public final int length() {
		return getDigestSize();
	}

	public final int digestLength() {
		return getDigestSize();
	}

	/**
	 * Writes the digest at out[offset] and resets.
	 */
	public final int digest(final byte[] out, final int offset) {
		return doFinal(out, offset);
	}
}
