/*
 * Reads the ElGamal p and g from an encoded sequence and returns them as BigNumber values.
 */
package renralia;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.oiw.ElGamalParameter;

/**
 * ElGamal parameters as encoded (BouncyCastle's ElGamalParameter).
 */
public final class ElGamalAsn1Params {
	private final ElGamalParameter params;

	public ElGamalAsn1Params(final Asn1Sequence seq) {
		// The cast needs the wrapped primitive to be an ASN1Sequence; parsing happens here, not in
		// the getters.
		this.params = new ElGamalParameter((ASN1Sequence) seq.toASN1Primitive());
	}

	public final BigNumber getP() {
		return BigNumber.of(params.getP());
	}

	public final BigNumber getG() {
		return BigNumber.of(params.getG());
	}
}
