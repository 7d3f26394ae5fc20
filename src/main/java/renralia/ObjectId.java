/*
 * Wraps an ASN.1 value as an object identifier; getId casts it to ASN1ObjectIdentifier and returns
 * the dotted-decimal text.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An object identifier (BouncyCastle's ASN1ObjectIdentifier).
 */
public final class ObjectId extends Asn1Object {
	ObjectId(final ASN1Encodable value) {
		super(value);
	}

	public final String getId() {
		return ((ASN1ObjectIdentifier) toASN1Primitive()).getId();
	}
}
