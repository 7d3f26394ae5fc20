package renralia;

import java.io.IOException;

/**
 * A record cipher (BouncyCastle's TlsCipher). type is the record content type.
 */
public interface CipherEngine {
	public byte[] encrypt(short type, byte[] data, int offset, int len) throws IOException;

	/**
	 * offset and len mark the record's bytes inside data.
	 */
	public byte[] decrypt(short type, byte[] data, int offset, int len) throws IOException;
}
