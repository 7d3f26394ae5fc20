/*
 * Wraps BouncyCastle's SubjectPublicKeyInfo and returns its parts in this package's types: the
 * algorithm, the parsed key, and the raw key bits. Each getter builds a new wrapper on every call,
 * and parsePublicKey throws IOException on malformed key data.
 */
package renralia;

import java.io.IOException;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * A public key with its algorithm (BouncyCastle's SubjectPublicKeyInfo).
 */
public final class PublicKeyInfo {
	private final SubjectPublicKeyInfo info;

	public PublicKeyInfo(final SubjectPublicKeyInfo info) {
		this.info = info;
	}

	public final AlgorithmId getAlgorithm() {
		return new AlgorithmId(info.getAlgorithm());
	}

	public final Asn1Object parsePublicKey() throws IOException {
		return Asn1Object.wrap(info.parsePublicKey());
	}

	public final DerBitString getKeyData() {
		return new DerBitString(info.getPublicKeyData());
	}
}
