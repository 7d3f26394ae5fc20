/*
 * A DH public value y bound to its DhParams, usable wherever a KeyParams or a BouncyCastle DH
 * public key is expected.
 */
package renralia;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.DHPublicKeyParameters;

/**
 * A DH public key (BouncyCastle's DHPublicKeyParameters).
 */
public final class DhPublicKeyParams extends DHPublicKeyParameters implements KeyParams {
	public DhPublicKeyParams(final BigInteger y, final DhParams params) {
		super(y, params);
	}
}
