/*
 * The ElGamal prime p and generator g as BouncyCastle ElGamalParameters.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ElGamalParameters;

/**
 * ElGamal parameters (BouncyCastle's ElGamalParameters).
 */
public final class ElGamalParams extends ElGamalParameters {
	public ElGamalParams(final BigInteger p, final BigInteger g) {
		super(p, g);
	}
}
