package renralia;

import org.bouncycastle.crypto.Digest;

/**
 * A message digest (BouncyCastle's Digest).
 */
public interface Hash extends Digest {
	/**
	 * The digest size in bytes.
	 */
	public int length();
}
