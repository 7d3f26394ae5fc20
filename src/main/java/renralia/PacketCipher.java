/*
 * Protects records for a stream cipher suite. One key block derived from the context is split into
 * a MAC key and a stream key for each direction. encrypt appends a MAC to the plaintext and
 * enciphers the whole record, using the write digest and the first stream key. decrypt deciphers
 * the record, splits off the trailing MAC and checks it before returning a copy of the plaintext,
 * using the read digest and the second stream key.
 */
package renralia;

public final class PacketCipher implements CipherEngine {
	private StreamCipher encryptCipher;
	private StreamCipher decryptCipher;
	private MacEngine encryptMac;
	private MacEngine decryptMac;

	public PacketCipher(final CipherContext ctx, final StreamCipher encryptCipher, final StreamCipher decryptCipher,
			final Hash writeDigest, final Hash readDigest, final int keySize) {
		this.encryptCipher = encryptCipher;
		this.decryptCipher = decryptCipher;
		int offset = 0;
		// key material: both MAC keys followed by both stream keys
		final byte[] keyBlock = CryptoUtils.keyMaterial(ctx,
				writeDigest.length() + readDigest.length() + 2 * keySize);
		// With digest length d and keySize 16, the block is 2d+32 bytes: write MAC key [0,d), read
		// MAC key [d,2d), encrypt key [2d,2d+16) and decrypt key [2d+16,2d+32).
		this.encryptMac = new MacEngine(ctx, writeDigest, keyBlock, offset, writeDigest.length());
		offset += writeDigest.length();
		this.decryptMac = new MacEngine(ctx, readDigest, keyBlock, offset, readDigest.length());
		offset += readDigest.length();
		initStream(true, this.encryptCipher, keyBlock, keySize, offset);
		initStream(false, this.decryptCipher, keyBlock, keySize, offset + keySize);
	}

	private static void initStream(boolean enciphering, StreamCipher cipher, final byte[] keyBlock, final int keySize,
			final int offset) {
		cipher.init(new KeyParameter(keyBlock, offset, keySize));
	}

	public final byte[] encrypt(final short type, final byte[] source, final int offset, final int len) {
		int pos = 0;
		// Output is len + MAC length bytes; the MAC covers type and counts the records, so both
		// sides must count packets the same way.
		final byte[] record = new byte[len + this.encryptMac.macLength()];
		System.arraycopy(source, offset, record, pos, len);
		pos += len;
		// The MAC is taken over the caller's plaintext before enciphering, so the receiver must
		// decipher first and then recompute it.
		final byte[] mac = this.encryptMac.compute(type, source, offset,
				len);
		System.arraycopy(mac, 0, record, pos, mac.length);
		// Enciphers the record in place, covering plaintext and MAC together.
		this.encryptCipher.process(record, 0, record.length, record, 0);

		return record;
	}

	public final byte[] decrypt(final short type, final byte[] data, final int offset, final int len)
			throws ProtocolException {
		// A record too short to hold a MAC is refused before any deciphering.
		if (len < this.decryptMac.macLength())
			throw new ProtocolException((short) 50);
		// Deciphers the len bytes at offset in place, so the caller's buffer is overwritten.
		this.decryptCipher.process(data, offset, len, data, offset);
		int plainLength = len - this.decryptMac.macLength();
		final byte[] expectedMac = this.decryptMac.compute(type,
				data, offset, plainLength);
		final byte[] receivedMac = new byte[expectedMac.length];
		System.arraycopy(data, offset + plainLength, receivedMac, 0, expectedMac.length);
		// On a mismatch no plaintext copy is returned, though data already holds the deciphered
		// bytes.
		if (!CodedInputStream.constantTimeEquals(expectedMac, receivedMac))
			throw new ProtocolException((short) 20);

		final byte[] plain = new byte[plainLength];
		System.arraycopy(data, offset, plain, 0, plainLength);

		return plain;
	}
}
