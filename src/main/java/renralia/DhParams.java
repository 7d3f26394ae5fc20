/*
 * DH domain parameters built from plain BigIntegers, for the places where BouncyCastle's DH
 * classes expect DHParameters.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DHParameters;

/**
 * DH domain parameters (BouncyCastle's DHParameters).
 */
public final class DhParams extends DHParameters {
	public DhParams(final BigInteger p, final BigInteger g, final BigInteger q, final BigInteger j,
			final DhValidationParams validation) {
		super(p, g, q, j, validation);
	}

	/**
	 * Takes l, the bit length of the private value, in place of j and the validation data.
	 */
	public DhParams(final BigInteger p, final BigInteger g, final BigInteger q, final int l) {
		super(p, g, q, l);
	}
}
