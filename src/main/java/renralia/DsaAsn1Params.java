/*
 * Reads the DSA p, q and g from an encoded sequence and returns each as a BigNumber.
 */
package renralia;

import org.bouncycastle.asn1.x509.DSAParameter;

/**
 * DSA parameters as encoded (BouncyCastle's DSAParameter).
 */
public final class DsaAsn1Params {
	private final DSAParameter params;

	public DsaAsn1Params(final Asn1Sequence seq) {
		// Parsing happens here, so a malformed sequence fails at construction and not in a getter.
		this.params = DSAParameter.getInstance(seq.toASN1Primitive());
	}

	public final BigNumber getP() {
		return BigNumber.of(params.getP());
	}

	public final BigNumber getQ() {
		return BigNumber.of(params.getQ());
	}

	public final BigNumber getG() {
		return BigNumber.of(params.getG());
	}
}
