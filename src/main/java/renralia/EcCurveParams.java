package renralia;

import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * EC curve parameters (BouncyCastle's X9ECParameters).
 */
public final class EcCurveParams extends X9ECParameters {
	private EcCurveParams(final X9ECParameters params) {
		// Copies the curve, generator, order, cofactor and seed into a new instance.
		super(params.getCurve(), params.getG(), params.getN(), params.getH(), params.getSeed());
	}

	public static EcCurveParams getInstance(final Asn1Element obj) {
		// When the curve is unknown the result stays null, through of.
		return of(X9ECParameters.getInstance(obj.toPrimitive().toASN1Primitive()));
	}

	/**
	 * params as EcCurveParams; null (an unknown curve) stays null.
	 */
	static EcCurveParams of(final X9ECParameters params) {
		return (params == null) ? null : new EcCurveParams(params);
	}
}
