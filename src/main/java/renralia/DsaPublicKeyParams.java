package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

/**
 * A DSA public key (BouncyCastle's DSAPublicKeyParameters); params may be null.
 */
public final class DsaPublicKeyParams extends DSAPublicKeyParameters implements KeyParams {
	public DsaPublicKeyParams(final BigInteger y, final DsaParams params) {
		// y is the public value, checked against the params domain when params is given.
		super(y, params);
	}
}
