package renralia;

/**
 * A random byte generator (BouncyCastle's RandomGenerator).
 */
public interface RandomSource {
	public void addEntropy(byte[] entropy);

	public void setSeed(long seed);

	/**
	 * nextBytes fills the given array in place, over its whole length.
	 */
	public void nextBytes(byte[] bytes);
}
