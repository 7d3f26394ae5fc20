/*
 * Reads an ASN.1 INTEGER kept in the Asn1Object wrapper and returns its value as a BigNumber.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERInteger;

/**
 * An ASN.1 INTEGER (BouncyCastle's DERInteger).
 */
public class DerInteger extends Asn1Object {
	DerInteger(final ASN1Encodable value) {
		super(value);
	}

	/**
	 * The cast needs a DERInteger inside; anything else throws ClassCastException.
	 */
	public final BigNumber getValue() {
		return BigNumber.of(((DERInteger) toASN1Primitive()).getValue());
	}
}
