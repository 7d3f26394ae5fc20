package renralia;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer (java.math.BigInteger).
 */
public final class BigNumber extends BigInteger {
	private BigNumber(final BigInteger value) {
		// Copied through the two's-complement bytes, so the sign and magnitude are kept.
		super(value.toByteArray());
	}

	/**
	 * value as a BigNumber; null stays null.
	 */
	static BigNumber of(final BigInteger value) {
		return (value == null) ? null : new BigNumber(value);
	}
}
