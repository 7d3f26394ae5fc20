package renralia;

import org.bouncycastle.asn1.x9.DHValidationParms;

/**
 * The seed and counter that generated DH domain parameters (BouncyCastle's DHValidationParms).
 */
public final class DhValidationInfo {
	private final DHValidationParms params;

	/**
	 * Package-private, and built by DhDomainParams from parameters that are already parsed.
	 */
	DhValidationInfo(final DHValidationParms params) {
		this.params = params;
	}

	public final DerBitString getSeed() {
		return new DerBitString(params.getSeed());
	}

	/**
	 * The counter is the pgenCounter used while generating the parameters.
	 */
	public final Asn1Integer getCounter() {
		return Asn1Integer.of(params.getPgenCounter());
	}
}
