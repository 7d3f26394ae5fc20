/*
 * Gives the bytes of an ASN.1 BIT STRING kept in the Asn1Object wrapper.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;

/**
 * An ASN.1 BIT STRING (BouncyCastle's DERBitString).
 */
public final class DerBitString extends Asn1Object {
	DerBitString(final ASN1Encodable value) {
		super(value);
	}

	/**
	 * The cast needs a DERBitString inside the wrapper; any other value throws ClassCastException.
	 */
	public final byte[] getBytes() {
		return ((DERBitString) toASN1Primitive()).getBytes();
	}
}
