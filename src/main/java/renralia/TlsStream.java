package renralia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.bouncycastle.crypto.tls.ProtocolVersion;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsCipher;
import org.bouncycastle.crypto.tls.TlsClient;
import org.bouncycastle.crypto.tls.TlsClientContext;
import org.bouncycastle.crypto.tls.TlsCompression;
import org.bouncycastle.crypto.tls.TlsKeyExchange;
import org.bouncycastle.crypto.tls.TlsProtocolHandler;

/**
 * A TLS client connection over a pair of streams (BouncyCastle's TlsProtocolHandler). Reading and
 * writing keep separate cipher states, so one thread may read while another writes.
 */
public final class TlsStream extends TlsProtocolHandler {
	public TlsStream(final InputStream input, final OutputStream output) {
		super(input, output);
	}

	/**
	 * Runs the handshake with spec and blocks until it has finished; afterwards getInputStream and
	 * getOutputStream carry the application data.
	 */
	public final void setCipherSpec(final CipherSpec spec) throws IOException {
		// Each handshake gets a fresh Client bound to spec; any handshake failure surfaces as
		// IOException here.
		connect(new Client(spec));
	}

	/**
	 * The TlsClient calls mapped onto a CipherSpec; no extensions are offered.
	 */
	private static final class Client implements TlsClient {
		private final CipherSpec spec;

		Client(final CipherSpec spec) {
			this.spec = spec;
		}

		public final void init(final TlsClientContext context) {
			// The handshake calls init before asking for the version or suites, so spec has its
			// context before any create call.
			spec.setContext(new CipherContext(context));
		}

		public final ProtocolVersion getClientVersion() {
			return spec.getClientVersion().version;
		}

		public final int[] getCipherSuites() {
			return spec.getCipherSuites();
		}

		public final short[] getCompressionMethods() {
			return spec.getCompressionMethods();
		}

		public final Hashtable getClientExtensions() {
			// null means the ClientHello carries no extensions block.
			return null;
		}

		public final void notifyServerVersion(final ProtocolVersion serverVersion) throws IOException {
			// An IOException from checkServerVersion aborts the handshake.
			spec.checkServerVersion(new TlsVersion(serverVersion));
		}

		/**
		 * The session ID is not kept, so no session is resumed.
		 */
		public final void notifySessionID(final byte[] sessionID) {
		}

		public final void notifySelectedCipherSuite(final int selectedCipherSuite) {
			spec.setCipherSuite(selectedCipherSuite);
		}

		public final void notifySelectedCompressionMethod(final short selectedCompressionMethod) {
			spec.setCompressionMethod(selectedCompressionMethod);
		}

		public final void notifySecureRenegotiation(final boolean secureRenegotiation) {
		}

		public final void processServerExtensions(final Hashtable serverExtensions) {
		}

		public final TlsKeyExchange getKeyExchange() throws IOException {
			return spec.createKeyExchange();
		}

		public final TlsAuthentication getAuthentication() throws IOException {
			return spec.createAuthentication();
		}

		public final TlsCompression getCompression() throws IOException {
			return spec.createCompression();
		}

		public final TlsCipher getCipher() throws IOException {
			// One engine per handshake; encodePlaintext and decodeCiphertext below both use this
			// same instance.
			final CipherEngine engine = spec.createCipher();
			return new TlsCipher() {
				public byte[] encodePlaintext(final short type, final byte[] data, final int offset, final int len)
						throws IOException {
					return engine.encrypt(type, data, offset, len);
				}

				/**
				 * PacketCipher deciphers the record in place, so it gets a buffer of the record
				 * alone.
				 */
				public byte[] decodeCiphertext(final short type, final byte[] data, final int offset, final int len)
						throws IOException {
					final byte[] record = new byte[len];
					System.arraycopy(data, offset, record, 0, len);
					return engine.decrypt(type, record, 0, len);
				}
			};
		}
	}
}
