/*
 * MD5 through the Hash interface; length() gives its 16-byte digest size.
 */
package renralia;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * MD5 (BouncyCastle's MD5Digest).
 */
public final class Md5Digest extends MD5Digest implements Hash {
	public final int length() {
		return getDigestSize();
	}
}
