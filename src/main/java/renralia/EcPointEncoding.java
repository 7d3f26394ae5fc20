package renralia;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;

/**
 * An encoded EC point on a curve (BouncyCastle's X9ECPoint).
 */
public final class EcPointEncoding extends X9ECPoint {
	public EcPointEncoding(final ECCurve curve, final DerOctetString encoding) {
		// The cast needs the primitive of encoding to be an ASN1OctetString.
		super(curve, (ASN1OctetString) encoding.toASN1Primitive());
	}
}
