package renralia;

public final class DefaultCipherSpec implements CipherSpec {
	private CipherProvider provider;
	private CipherContext context;
	private int version;
	private int format;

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
	 * Version 4 maps to cipher 2 with hash 1, version 53 to cipher 9 with hash 2, as createEncoder
	 * shows.
	 */
	public final int[] getSupportedVersions() {
		return new int[] { 53, 4 };
	}

	public final short[] getSupportedFormats() {
		return new short[] { 0 };
	}

	public final void checkType(final CipherType type) throws ProtocolException {
		if (!CipherType.DEFAULT.equals(type))
			throw new ProtocolException((short) 47);
	}

	public final void setVersion(final int version) {
		this.version = version;
	}

	public final void setFormat(final short format) {
		this.format = format;
	}

	/**
	 * Both supported versions share one decoder built from the context; setVersion must run first,
	 * since the default 0 throws.
	 */
	public final Decoder createDecoder() throws ProtocolException {
		switch (version) {
		case 4:
		case 53:
			return CryptoUtils.decoderFor(this.context);
		default:
			throw new ProtocolException((short) 80);
		}
	}

	/**
	 * Only format 0 is accepted, matching getSupportedFormats.
	 */
	public final Checksum2 createChecksum() throws ProtocolException {
		switch (format) {
		case 0:
			return new Checksum2();
		default:
			throw new ProtocolException((short) 80);
		}
	}

	public final CipherEngine createEncoder() throws ProtocolException {
		switch (version) {
		case 4:
			return this.provider.createCipher(this.context, 2, 1);
		case 53:
			return this.provider.createCipher(this.context, 9, 2);
		default:
			throw new ProtocolException((short) 80);
		}
	}

	public final CipherType getType() {
		return CipherType.DEFAULT;
	}

	public final CipherParams2 createParams() {
		return new CipherParams2();
	}
}
