package renralia;

import java.io.IOException;

/**
 * The client side of a TLS handshake (BouncyCastle's TlsClient), as DefaultCipherSpec implements
 * it; TlsStream drives it.
 */
public interface CipherSpec {
	public void setContext(CipherContext ctx);

	public int[] getSupportedVersions();

	public short[] getSupportedFormats();

	public void checkType(CipherType type) throws IOException;

	public void setVersion(int version);

	public void setFormat(short format);

	public Decoder createDecoder() throws IOException;

	public Checksum2 createChecksum() throws IOException;

	public CipherEngine createEncoder() throws IOException;

	public CipherType getType();

	public CipherParams2 createParams() throws IOException;
}
