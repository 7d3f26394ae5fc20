package renralia;

/**
 * Builds record ciphers (BouncyCastle's TlsCipherFactory).
 */
public interface CipherProvider {
	/**
	 * The ints are the suite's EncryptionAlgorithm and MACAlgorithm codes.
	 */
	public CipherEngine createCipher(CipherContext ctx, int encryptionAlgorithm, int macAlgorithm)
			throws ProtocolException;
}
