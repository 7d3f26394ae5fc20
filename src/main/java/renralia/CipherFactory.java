/*
 * Builds a CipherEngine from a cipher id and a MAC id. Cipher 2 gives a PacketCipher over two
 * StreamCipher instances with 16-byte keys, and cipher 9 gives a BlockPacketCipher over two
 * AES-CBC modes with 32-byte keys. Each direction gets its own digest from createHash, and any
 * other id throws ProtocolException 80.
 */
package renralia;

public final class CipherFactory implements CipherProvider {
	public final CipherEngine createCipher(final CipherContext ctx, int cipherId, int macId) throws ProtocolException {
		switch (cipherId) {
		case 2:
			return new PacketCipher(ctx, new StreamCipher(), new StreamCipher(), createHash(macId), createHash(macId), 16);
		case 9:
			return new BlockPacketCipher(ctx, createBlockMode(), createBlockMode(), createHash(macId), createHash(macId), 32);
		}
		throw new ProtocolException((short) 80);
	}

	private static BlockMode createBlockMode() {
		return new CbcBlockCipher(new AesEngine());
	}

	private static Hash createHash(final int hashAlg) throws ProtocolException {
		switch (hashAlg) {
		case 1:
			return new Md5Digest();
		case 2:
			return new Sha1Digest();
		default:
			throw new ProtocolException((short) 80);
		}
	}
}
