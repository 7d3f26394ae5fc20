/*
 * An ElGamal public value y tied to its ElGamalParams, usable as a KeyParams or as a BouncyCastle
 * ElGamal public key.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ElGamalPublicKeyParameters;

/**
 * An ElGamal public key (BouncyCastle's ElGamalPublicKeyParameters).
 */
public final class ElGamalPublicKeyParams extends ElGamalPublicKeyParameters implements KeyParams {
	public ElGamalPublicKeyParams(final BigInteger y, final ElGamalParams params) {
		super(y, params);
	}
}
