/*
 * Holds two PKCS identifiers, RSA encryption and Diffie-Hellman key agreement, as ObjectId
 * constants built at class load.
 */
package renralia;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * PKCS object identifiers (BouncyCastle's PKCSObjectIdentifiers).
 */
public final class PkcsOids {
	public static final ObjectId RSA_ENCRYPTION = new ObjectId(PKCSObjectIdentifiers.rsaEncryption);
	public static final ObjectId DH_KEY_AGREEMENT = new ObjectId(PKCSObjectIdentifiers.dhKeyAgreement);

	private PkcsOids() {
	}
}
