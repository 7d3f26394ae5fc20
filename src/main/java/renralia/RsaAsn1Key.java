/*
 * Adapts a parsed ASN.1 RSA public key: getInstance reads the structure from any Asn1Object, and
 * the getters hand out its modulus and public exponent as BigNumber values.
 */
package renralia;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * An RSA public key structure (BouncyCastle's RSAPublicKey).
 */
public final class RsaAsn1Key {
	private final RSAPublicKey key;

	private RsaAsn1Key(final RSAPublicKey key) {
		this.key = key;
	}

	public static RsaAsn1Key getInstance(final Asn1Object obj) {
		return new RsaAsn1Key(RSAPublicKey.getInstance(obj.toASN1Primitive()));
	}

	public final BigNumber getModulus() {
		return BigNumber.of(key.getModulus());
	}

	public final BigNumber getExponent() {
		return BigNumber.of(key.getPublicExponent());
	}
}
