package renralia;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.sec.SECNamedCurves;

/**
 * The SEC named curves (BouncyCastle's SECNamedCurves).
 */
public final class SecCurves {
	private SecCurves() {
	}

	/**
	 * The curve named by oid, or null.
	 */
	public static EcCurveParams getByOid(final ObjectId oid) {
		// The cast expects oid to wrap an ASN1ObjectIdentifier; an unknown OID gives null from
		// SECNamedCurves.
		return EcCurveParams.of(SECNamedCurves.getByOID((ASN1ObjectIdentifier) oid.toASN1Primitive()));
	}
}
