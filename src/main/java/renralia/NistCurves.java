package renralia;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTNamedCurves;

/**
 * The NIST named curves (BouncyCastle's NISTNamedCurves).
 */
public final class NistCurves {
	private NistCurves() {
	}

	/**
	 * The curve named by oid, or null.
	 */
	public static EcCurveParams getByOid(final ObjectId oid) {
		// NISTNamedCurves.getByOID gives null for an identifier it does not name.
		return EcCurveParams.of(NISTNamedCurves.getByOID((ASN1ObjectIdentifier) oid.toASN1Primitive()));
	}
}
