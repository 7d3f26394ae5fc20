/*
 * Holds two OIW identifiers, ElGamal and DSA with SHA-1, as ObjectId constants built once when the
 * class loads.
 */
package renralia;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * OIW object identifiers (BouncyCastle's OIWObjectIdentifiers).
 */
public final class OiwOids {
	public static final ObjectId ELGAMAL = new ObjectId(OIWObjectIdentifiers.elGamalAlgorithm);
	public static final ObjectId DSA_WITH_SHA1 = new ObjectId(OIWObjectIdentifiers.dsaWithSHA1);

	private OiwOids() {
	}
}
