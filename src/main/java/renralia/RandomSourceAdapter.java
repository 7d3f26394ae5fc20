/*
 * Adapts DigestRandomGenerator to RandomSource by sending addEntropy and setSeed to its
 * addSeedMaterial overloads. nextBytes comes from the superclass, so both kinds of seeding feed
 * the same digest state.
 */
package renralia;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/**
 * A random generator over a digest (BouncyCastle's DigestRandomGenerator).
 */
public final class RandomSourceAdapter extends DigestRandomGenerator implements RandomSource {
	public RandomSourceAdapter(final Digest digest) {
		super(digest);
	}

	public final void addEntropy(final byte[] entropy) {
		addSeedMaterial(entropy);
	}

	public final void setSeed(final long seed) {
		addSeedMaterial(seed);
	}
}
