/*
 * Parses X9.42 DH domain parameters from an Asn1Element once and returns each field on demand: the
 * numbers as Asn1Integer values, and the optional validation part as a DhValidationInfo.
 */
package renralia;

import org.bouncycastle.asn1.x9.DHDomainParameters;

/**
 * X9.42 DH domain parameters (BouncyCastle's DHDomainParameters); j and the validation
 * parameters may be null.
 */
public final class DhDomainParams {
	private final DHDomainParameters params;

	private DhDomainParams(final DHDomainParameters params) {
		this.params = params;
	}

	/**
	 * All parsing happens here in DHDomainParameters.getInstance, so an element that does not fit
	 * fails at this point and not in a getter.
	 */
	public static DhDomainParams getInstance(final Asn1Element obj) {
		return new DhDomainParams(DHDomainParameters.getInstance(obj.toPrimitive().toASN1Primitive()));
	}

	public final Asn1Integer getP() {
		return Asn1Integer.of(params.getP());
	}

	public final Asn1Integer getG() {
		return Asn1Integer.of(params.getG());
	}

	public final Asn1Integer getQ() {
		return Asn1Integer.of(params.getQ());
	}

	public final Asn1Integer getJ() {
		return Asn1Integer.of(params.getJ());
	}

	/**
	 * Returns null when the encoding has no validation part, so callers must check before they
	 * read the seed or counter.
	 */
	public final DhValidationInfo getValidationParams() {
		return (params.getValidationParms() == null) ? null : new DhValidationInfo(params.getValidationParms());
	}
}
