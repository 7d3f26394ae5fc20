package renralia;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;

/**
 * CBC over a block cipher (BouncyCastle's CBCBlockCipher).
 */
public final class CbcBlockCipher extends CBCBlockCipher implements BlockMode {
	/**
	 * Chaining state starts unset; init must be called before any block is processed.
	 */
	public CbcBlockCipher(final BlockCipher cipher) {
		super(cipher);
	}
}
