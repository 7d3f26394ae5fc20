package renralia;

import org.bouncycastle.asn1.x9.X962Parameters;

/**
 * EC key parameters: a named curve OID or explicit parameters (BouncyCastle's X962Parameters).
 */
public final class X962Params {
	private final X962Parameters params;

	public X962Params(final Asn1Object obj) {
		this.params = new X962Parameters(obj.toASN1Primitive());
	}

	/**
	 * When true, getParameters wraps a curve OID; otherwise explicit parameters or NULL.
	 */
	public final boolean isNamedCurve() {
		return params.isNamedCurve();
	}

	public final Asn1Object getParameters() {
		return Asn1Object.wrap(params.getParameters());
	}
}
