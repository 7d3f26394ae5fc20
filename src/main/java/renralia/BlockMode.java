package renralia;

import org.bouncycastle.crypto.BlockCipher;

/**
 * A block cipher mode (BouncyCastle's BlockCipher).
 */
public interface BlockMode extends BlockCipher {
}
