package renralia;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An algorithm OID with its optional parameters (BouncyCastle's AlgorithmIdentifier).
 */
public final class AlgorithmId {
	private final AlgorithmIdentifier id;

	public AlgorithmId(final AlgorithmIdentifier id) {
		this.id = id;
	}

	public final ObjectId getOid() {
		return new ObjectId(id.getAlgorithm());
	}

	public final Asn1Element getParameters() {
		// Null when the identifier has no parameters, because wrap keeps null.
		return Asn1Object.wrap(id.getParameters());
	}
}
