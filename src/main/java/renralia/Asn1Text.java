/*
 * Reads the text of a decoded ASN.1 string by calling ASN1String.getString on the wrapped
 * primitive.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;

/**
 * An ASN.1 string (BouncyCastle's ASN1String).
 */
public class Asn1Text extends Asn1Object {
	Asn1Text(final ASN1Encodable value) {
		super(value);
	}

	public final String getText() {
		return ((ASN1String) toASN1Primitive()).getString();
	}
}
