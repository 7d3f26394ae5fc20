/*
 * Random subclass whose nextBytes, nextInt and next all draw bytes from a RandomSource over a
 * SHA-1 digest instead of the inherited generator. Instances made with the public constructor
 * share the static source, so entropy or seeds added through one reach the others.
 */
package renralia;

import java.util.Random;

public final class CryptoRandom extends Random {
	private static final RandomSource DEFAULT_SOURCE = new RandomSourceAdapter(
			new Sha1Digest());

	public CryptoRandom() {
		this(DEFAULT_SOURCE);
		setSeed(System.currentTimeMillis());
	}

	static {
		new RandomSourceAdapter(new Sha256Digest());
	}

	private RandomSource source;

	private CryptoRandom(final RandomSource source) {
		super(0);
		this.source = source;
	}

	public final void addEntropy(final byte[] entropy) {
		this.source.addEntropy(entropy);
	}

	public final void nextBytes(final byte[] buffer) {
		this.source.nextBytes(buffer);
	}

	/**
	 * A zero seed is dropped without reaching the source, and 0 is also the value this class
	 * passes to super.
	 */
	public final void setSeed(final long seed) {
		if (seed == 0)
			return;
		this.source.setSeed(seed);
	}

	public final int nextInt() {
		final int size = 4;
		final byte[] buf = new byte[size];
		nextBytes(buf);
		int ret = 0;
		for (int i = 0; i < size; i++)
			ret = (ret << 8) + (buf[i] & 0xFF);

		return ret;
	}

	protected final int next(final int bits) {
		int ret = 0;
		final int bytes = (bits + 7) / 8;
		final byte[] buf = new byte[bytes];
		nextBytes(buf);
		for (int i = 0; i < bytes; i++)
			ret = (ret << 8) + (buf[i] & 0xFF);

		// For next(12), 2 bytes are read, for example 0xABCD, and the mask keeps the low 12 bits,
		// giving 0xBCD.
		return (int) (ret & (1L << bits) - 1);
	}
}
