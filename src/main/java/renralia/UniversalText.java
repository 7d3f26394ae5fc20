package renralia;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An ASN.1 UniversalString (BouncyCastle's DERUniversalString).
 */
public final class UniversalText extends Asn1Text {
	/**
	 * Package-private, so only classes in renralia create these.
	 */
	UniversalText(final ASN1Encodable value) {
		super(value);
	}
}
