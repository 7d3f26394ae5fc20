/*
 * Carries an RSA modulus and exponent, marked public or private by isPrivate, as BouncyCastle key
 * parameters that also count as the program's KeyParams.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * An RSA key (BouncyCastle's RSAKeyParameters).
 */
public final class RsaKeyParams extends RSAKeyParameters implements KeyParams {
	public RsaKeyParams(final boolean isPrivate, final BigInteger modulus, final BigInteger exponent) {
		super(isPrivate, modulus, exponent);
	}
}
