package renralia;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An ASN.1 SEQUENCE (BouncyCastle's ASN1Sequence).
 */
public final class Asn1Sequence extends Asn1Object {
	/**
	 * Created by Asn1Object.wrap for any ASN1Sequence primitive.
	 */
	Asn1Sequence(final ASN1Encodable value) {
		super(value);
	}
}
