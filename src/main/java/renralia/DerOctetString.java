package renralia;

import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING (BouncyCastle's DEROctetString).
 */
public final class DerOctetString extends Asn1Object {
	public DerOctetString(final byte[] octets) {
		// The octets become the content of a new DER OCTET STRING.
		super(new DEROctetString(octets));
	}
}
