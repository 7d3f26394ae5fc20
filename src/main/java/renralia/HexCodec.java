package renralia;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex encoding (BouncyCastle's Hex): static encode(byte[]) and decode(String).
 */
public final class HexCodec extends Hex {
}
