/*
 * The seed and generation counter used to check DH parameters; DhParams' five-argument constructor
 * takes them.
 */
package renralia;

import org.bouncycastle.crypto.params.DHValidationParameters;

/**
 * DH validation parameters (BouncyCastle's DHValidationParameters).
 */
public final class DhValidationParams extends DHValidationParameters {
	public DhValidationParams(final byte[] seed, final int counter) {
		super(seed, counter);
	}
}
