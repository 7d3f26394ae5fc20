/*
 * Exposes BouncyCastle's X.509 RSA encryption algorithm identifier, wrapped as the program's
 * ObjectId type.
 */
package renralia;

import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;

/**
 * X.509 object identifiers (BouncyCastle's X509ObjectIdentifiers).
 */
public final class X509Oids {
	public static final ObjectId RSA = new ObjectId(X509ObjectIdentifiers.id_ea_rsa);

	private X509Oids() {
	}
}
