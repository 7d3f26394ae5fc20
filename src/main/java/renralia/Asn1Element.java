package renralia;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An ASN.1 value (BouncyCastle's ASN1Encodable).
 */
public interface Asn1Element extends ASN1Encodable {
	/**
	 * The decoded primitive form. Asn1Object returns itself.
	 */
	public Asn1Object toPrimitive();
}
