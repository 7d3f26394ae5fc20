package renralia;

/**
 * A symmetric key (BouncyCastle's KeyParameter).
 */
public final class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {
	/**
	 * Only the len bytes starting at offset form the key.
	 */
	public KeyParameter(final byte[] key, final int offset, final int len) {
		super(key, offset, len);
	}
}
