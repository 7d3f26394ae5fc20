/*
 * Parses PKCS #3 DH parameters from an Asn1Element and returns the prime p, the generator g and
 * the optional private value length l as BigNumber values.
 */
package renralia;

import org.bouncycastle.asn1.pkcs.DHParameter;

/**
 * PKCS #3 DH parameters (BouncyCastle's DHParameter); l may be null.
 */
public final class DhKeyAgreementParams {
	private final DHParameter params;

	private DhKeyAgreementParams(final DHParameter params) {
		this.params = params;
	}

	/**
	 * The element is parsed at once; the getters only read the stored DHParameter.
	 */
	public static DhKeyAgreementParams getInstance(final Asn1Element obj) {
		return new DhKeyAgreementParams(DHParameter.getInstance(obj.toPrimitive().toASN1Primitive()));
	}

	public final BigNumber getP() {
		return BigNumber.of(params.getP());
	}

	public final BigNumber getG() {
		return BigNumber.of(params.getG());
	}

	public final BigNumber getL() {
		return BigNumber.of(params.getL());
	}
}
