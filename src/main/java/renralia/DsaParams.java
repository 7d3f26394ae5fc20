/*
 * DSA domain parameters as BouncyCastle DSAParameters; the arguments come in the order p, q, g.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DSAParameters;

/**
 * DSA parameters (BouncyCastle's DSAParameters).
 */
public final class DsaParams extends DSAParameters {
	public DsaParams(final BigInteger p, final BigInteger q, final BigInteger g) {
		super(p, q, g);
	}
}
