/*
 * Wraps a decoded INTEGER; of() turns a null value into null instead of building a wrapper.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Encodable;

/**
 * An ASN.1 INTEGER (BouncyCastle's ASN1Integer).
 */
public final class Asn1Integer extends DerInteger {
	Asn1Integer(final ASN1Encodable value) {
		super(value);
	}

	static Asn1Integer of(final ASN1Encodable value) {
		return (value == null) ? null : new Asn1Integer(value);
	}
}
