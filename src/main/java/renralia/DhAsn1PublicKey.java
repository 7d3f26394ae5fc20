/*
 * Holds an X9.42 DH public value y and converts it between the package's Asn1Integer and
 * BouncyCastle's ASN1Integer in both directions.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x9.DHPublicKey;

/**
 * An X9.42 DH public value (BouncyCastle's DHPublicKey).
 */
public final class DhAsn1PublicKey {
	private final DHPublicKey key;

	public DhAsn1PublicKey(final Asn1Integer y) {
		// ASN1Integer.getInstance turns the primitive behind y into the integer that DHPublicKey
		// stores.
		this.key = new DHPublicKey(ASN1Integer.getInstance(y.toASN1Primitive()));
	}

	public final Asn1Integer getY() {
		return Asn1Integer.of(key.getY());
	}
}
