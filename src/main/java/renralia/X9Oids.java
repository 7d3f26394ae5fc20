/*
 * Exposes three X9 algorithm identifiers, for the Diffie-Hellman public number, DSA and the EC
 * public key, each wrapped once as the program's ObjectId type.
 */
package renralia;

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * X9 object identifiers (BouncyCastle's X9ObjectIdentifiers).
 */
public final class X9Oids {
	public static final ObjectId DH_PUBLIC_NUMBER = new ObjectId(X9ObjectIdentifiers.dhpublicnumber);
	public static final ObjectId DSA = new ObjectId(X9ObjectIdentifiers.id_dsa);
	public static final ObjectId EC_PUBLIC_KEY = new ObjectId(X9ObjectIdentifiers.id_ecPublicKey);

	private X9Oids() {
	}
}
