/*
 * Adapts BouncyCastle's TLS CBC record protection to the CipherEngine calls. encrypt maps to
 * encodePlaintext and decrypt to decodeCiphertext, each taking the record content type and a slice
 * of the buffer.
 */
package renralia;

import java.io.IOException;

import org.bouncycastle.crypto.tls.TlsBlockCipher;

/**
 * The CBC record cipher with HMAC (BouncyCastle's TlsBlockCipher).
 */
public final class BlockPacketCipher extends TlsBlockCipher implements CipherEngine {
	public BlockPacketCipher(final CipherContext ctx, final BlockMode encryptCipher, final BlockMode decryptCipher,
			final Hash writeDigest, final Hash readDigest, final int keySize) {
		super(ctx, encryptCipher, decryptCipher, writeDigest, readDigest, keySize);
	}

	public final byte[] encrypt(final short type, final byte[] data, final int offset, final int len) {
		return encodePlaintext(type, data, offset, len);
	}

	public final byte[] decrypt(final short type, final byte[] data, final int offset, final int len)
			throws IOException {
		// A record that fails to decode surfaces as an IOException from BouncyCastle.
		return decodeCiphertext(type, data, offset, len);
	}
}
