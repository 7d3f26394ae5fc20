package renralia;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;

/**
 * The TeleTrusT named curves (BouncyCastle's TeleTrusTNamedCurves).
 */
public final class TeleTrustCurves {
	private TeleTrustCurves() {
	}

	/**
	 * The curve named by oid, or null.
	 */
	public static EcCurveParams getByOid(final ObjectId oid) {
		// The cast expects oid to wrap an ASN1ObjectIdentifier; an unknown OID gives null from
		// TeleTrusTNamedCurves.
		return EcCurveParams.of(TeleTrusTNamedCurves.getByOID((ASN1ObjectIdentifier) oid.toASN1Primitive()));
	}
}
