/*
 * Gives decoded ASN.1 values renralia types. wrap picks the subclass from the primitive form, and
 * fromByteArray parses encoded bytes and then wraps the result.
 */
package renralia;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERUniversalString;

/**
 * A decoded ASN.1 primitive (BouncyCastle's ASN1Primitive); getEncoded, equals and hashCode come
 * from the wrapped value.
 */
public class Asn1Object extends ASN1Object implements Asn1Element {
	private final ASN1Primitive value;

	Asn1Object(final ASN1Encodable value) {
		// Converted once here, so toASN1Primitive hands back this same primitive on every call.
		this.value = value.toASN1Primitive();
	}

	public final ASN1Primitive toASN1Primitive() {
		return value;
	}

	public final Asn1Object toPrimitive() {
		return this;
	}

	public static Asn1Object fromByteArray(final byte[] data) throws IOException {
		return wrap(ASN1Primitive.fromByteArray(data));
	}

	/**
	 * The renralia type for value; null stays null.
	 */
	static Asn1Object wrap(final ASN1Encodable value) {
		if (value == null)
			return null;
		// The tests run in order, so DERUniversalString, itself an ASN1String, becomes
		// UniversalText before the general string case. Anything unmatched stays a plain
		// Asn1Object.
		final ASN1Primitive p = value.toASN1Primitive();
		if (p instanceof ASN1ObjectIdentifier)
			return new ObjectId(p);
		if (p instanceof DERInteger)
			return new Asn1Integer(p);
		if (p instanceof ASN1Sequence)
			return new Asn1Sequence(p);
		if (p instanceof DERUniversalString)
			return new UniversalText(p);
		if (p instanceof ASN1String)
			return new Asn1Text(p);
		return new Asn1Object(p);
	}
}
