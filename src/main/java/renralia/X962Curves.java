package renralia;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.X962NamedCurves;

/**
 * The X9.62 named curves (BouncyCastle's X962NamedCurves).
 */
public final class X962Curves {
	private X962Curves() {
	}

	/**
	 * The curve named by oid, or null.
	 */
	public static EcCurveParams getByOid(final ObjectId oid) {
		// The cast expects oid to wrap an ASN1ObjectIdentifier; an unknown OID gives null from
		// X962NamedCurves.
		return EcCurveParams.of(X962NamedCurves.getByOID((ASN1ObjectIdentifier) oid.toASN1Primitive()));
	}
}
