/*
 * An EC public point q on the curve of its EcDomainParams, usable wherever a KeyParams is
 * expected.
 */
package renralia;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC public key (BouncyCastle's ECPublicKeyParameters).
 */
public final class EcPublicKeyParams extends ECPublicKeyParameters implements KeyParams {
	public EcPublicKeyParams(final ECPoint q, final EcDomainParams params) {
		super(q, params);
	}
}
