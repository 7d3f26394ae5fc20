package renralia;

/**
 * Authenticates then encrypts: MAC over the plaintext is appended, and plaintext plus MAC is run
 * through the stream cipher.
 */
public final class PacketCipher implements CipherEngine {
	private StreamCipher encryptCipher;
	private StreamCipher decryptCipher;
	private MacEngine encryptMac;
	private MacEngine decryptMac;

	public PacketCipher(final CipherContext ctx, final StreamCipher a, final StreamCipher b, final Hash ha,
			final Hash hb, final int size) {
		this.encryptCipher = a;
		this.decryptCipher = b;
		int remaining = 0;
		// key material: both MAC keys followed by both stream keys
		final byte[] km = CryptoUtils.keyMaterial(ctx,
				ha.length() + hb.length() + 2 * size);
		this.encryptMac = new MacEngine(ctx, ha, km, remaining, ha.length());
		remaining += ha.length();
		this.decryptMac = new MacEngine(ctx, hb, km, remaining, hb.length());
		remaining += hb.length();
		// Both directions take the same key layout, so the peer must assign the halves in the same
		// order.
		initStream(true, this.encryptCipher, km, size, remaining);
		initStream(false, this.decryptCipher, km, size, remaining + size);
	}

	private static void initStream(boolean enciphering, StreamCipher cipher, final byte[] km, final int size,
			final int offset) {
		cipher.init(new KeyParameter(km, offset, size));
	}

	public final byte[] encrypt(final short seqNo, final byte[] source, final int offset, final int len) {
		int remaining = 0;
		// Output is len + MAC length bytes; seqNo goes into the MAC, so both sides must count
		// packets the same way.
		final byte[] tmp = new byte[len + this.encryptMac.macLength()];
		System.arraycopy(source, offset, tmp, remaining, len);
		remaining += len;
		final byte[] mf = this.encryptMac.compute(seqNo, source, offset,
				len);
		System.arraycopy(mf, 0, tmp, remaining, mf.length);
		this.encryptCipher.process(tmp, 0, tmp.length, tmp, 0);

		return tmp;
	}

	public final byte[] decrypt(final short seqNo, final byte[] st, final int offset, final int len)
			throws ProtocolException {
		int remaining = offset;
		// A body shorter than one MAC cannot hold a tag; code 50 rejects it.
		if (len < this.decryptMac.macLength())
			throw new ProtocolException((short) 50);
		final byte[] tmp = st;
		// Deciphers the len bytes at offset in place, so the caller's buffer is overwritten.
		this.decryptCipher.process(st, offset, len, tmp, offset);
		int sgl = len - this.decryptMac.macLength();
		final byte[] nMF = this.decryptMac.compute(seqNo,
				tmp, remaining, sgl);
		final byte[] oMF = new byte[nMF.length];
		System.arraycopy(tmp, remaining + sgl, oMF, 0, nMF.length);
		// A tag mismatch throws code 20 and no plaintext is returned.
		if (!CodedInputStream.constantTimeEquals(nMF, oMF))
			throw new ProtocolException((short) 20);

		final byte[] ib = new byte[sgl];
		System.arraycopy(tmp, remaining, ib, 0, sgl);

		return ib;
	}
}
