/*
 * Handshake configuration that offers suites 53 and 4 with no compression and accepts only
 * TlsVersion.DEFAULT from the server. Once the negotiated suite and compression are stored, it
 * builds the matching key exchange, compression and cipher. Cipher construction goes through the
 * CipherFactory provider with the context given to setContext, so setContext and setCipherSuite
 * must both run before createCipher or createKeyExchange.
 */
package renralia;

public final class DefaultCipherSpec implements CipherSpec {
	private CipherProvider provider;
	/**
	 * Passed unchanged to the provider and to the key exchange, and stays null until setContext
	 * runs.
	 */
	private CipherContext context;
	private int cipherSuite;
	private int compressionMethod;

	public DefaultCipherSpec() {
		this(new CipherFactory());
	}

	private DefaultCipherSpec(final CipherProvider provider) {
		super();
		this.provider = provider;
	}

	public final void setContext(final CipherContext ctx) {
		this.context = ctx;
	}

	/**
	 * Suite 4 maps to cipher 2 with hash 1, suite 53 to cipher 9 with hash 2, as createCipher
	 * shows.
	 */
	public final int[] getCipherSuites() {
		return new int[] { 53, 4 };
	}

	public final short[] getCompressionMethods() {
		return new short[] { 0 };
	}

	public final void checkServerVersion(final TlsVersion version) throws ProtocolException {
		// Any version that is not equal to the default one is refused with 47.
		if (!TlsVersion.DEFAULT.equals(version))
			throw new ProtocolException((short) 47);
	}

	public final void setCipherSuite(final int cipherSuite) {
		this.cipherSuite = cipherSuite;
	}

	public final void setCompressionMethod(final short compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	/**
	 * Both supported suites share one key exchange built from the context; setCipherSuite must run
	 * first, since the default 0 throws.
	 */
	public final KeyExchange createKeyExchange() throws ProtocolException {
		switch (cipherSuite) {
		case 4:
		case 53:
			return CryptoUtils.keyExchangeFor(this.context);
		default:
			throw new ProtocolException((short) 80);
		}
	}

	/**
	 * Only compression method 0 is accepted, matching getCompressionMethods.
	 */
	public final NullCompression createCompression() throws ProtocolException {
		switch (compressionMethod) {
		case 0:
			return new NullCompression();
		default:
			throw new ProtocolException((short) 80);
		}
	}

	/**
	 * Traced through CipherFactory, suite 53 yields a BlockPacketCipher over AES-CBC with SHA-1
	 * MACs and 32-byte keys, and suite 4 yields a PacketCipher with MD5 MACs and 16-byte keys.
	 */
	public final CipherEngine createCipher() throws ProtocolException {
		switch (cipherSuite) {
		case 4:
			return this.provider.createCipher(this.context, 2, 1);
		case 53:
			return this.provider.createCipher(this.context, 9, 2);
		default:
			throw new ProtocolException((short) 80);
		}
	}

	public final TlsVersion getClientVersion() {
		return TlsVersion.DEFAULT;
	}

	/**
	 * Each call returns a new instance and uses neither the context nor the suite.
	 */
	public final TrustAllAuthentication createAuthentication() {
		return new TrustAllAuthentication();
	}
}
