/*
 * EC domain parameters (curve, base point g, order n, cofactor h and optional seed) in the form
 * BouncyCastle's EC key classes take.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * EC domain parameters (BouncyCastle's ECDomainParameters).
 */
public final class EcDomainParams extends ECDomainParameters {
	public EcDomainParams(final ECCurve curve, final ECPoint g, final BigInteger n, final BigInteger h,
			final byte[] seed) {
		super(curve, g, n, h, seed);
	}
}
