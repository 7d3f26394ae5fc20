package renralia;

import java.io.IOException;

/**
 * The client side of a TLS handshake (BouncyCastle's TlsClient), as DefaultCipherSpec implements
 * it; TlsStream drives it.
 */
public interface CipherSpec {
	/**
	 * The context is set first, before the cipher suites are offered.
	 */
	public void setContext(CipherContext ctx);

	public int[] getCipherSuites();

	public short[] getCompressionMethods();

	/**
	 * Throwing here aborts the handshake when the server's version is not accepted.
	 */
	public void checkServerVersion(TlsVersion version) throws IOException;

	public void setCipherSuite(int cipherSuite);

	public void setCompressionMethod(short compressionMethod);

	public KeyExchange createKeyExchange() throws IOException;

	public NullCompression createCompression() throws IOException;

	public CipherEngine createCipher() throws IOException;

	public TlsVersion getClientVersion();

	public TrustAllAuthentication createAuthentication() throws IOException;
}
