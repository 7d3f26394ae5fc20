package renralia;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;

/**
 * CBC over a block cipher (BouncyCastle's CBCBlockCipher).
 */
public final class BlockModeAdapter extends CBCBlockCipher implements BlockMode {
	public BlockModeAdapter(final BlockCipher cipher) {
		super(cipher);
	}
}
