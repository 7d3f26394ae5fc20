package renralia;

import org.bouncycastle.crypto.tls.DefaultTlsClient;
import org.bouncycastle.crypto.tls.SecurityParameters;
import org.bouncycastle.crypto.tls.TlsAuthentication;
import org.bouncycastle.crypto.tls.TlsKeyExchange;
import org.bouncycastle.crypto.tls.TlsUtils;

/**
 * The parts of BouncyCastle's DefaultTlsClient and TlsUtils the cipher spec needs.
 */
public final class CryptoUtils extends TlsUtils {
	/**
	 * Only the static helpers are used, so no instance is ever created.
	 */
	private CryptoUtils() {
	}

	/**
	 * The RSA key exchange over ctx.
	 */
	public static KeyExchange keyExchangeFor(final CipherContext ctx) {
		return new KeyExchange(new DefaultTlsClient() {
			public TlsAuthentication getAuthentication() {
				// Only rsaExchange is called on this client, and that call makes no use of
				// authentication.
				return null;
			}

			TlsKeyExchange rsaExchange() {
				// init binds ctx first, so the exchange is created against that context.
				init(ctx);
				return createRSAKeyExchange();
			}
		}.rsaExchange());
	}

	/**
	 * size bytes of TLS 1.0 key block: PRF(master secret, "key expansion", server random + client
	 * random).
	 */
	public static byte[] keyMaterial(final CipherContext ctx, final int size) {
		final SecurityParameters sp = ctx.getSecurityParameters();
		final byte[] serverRandom = sp.getServerRandom();
		final byte[] clientRandom = sp.getClientRandom();
		// The seed is the server random followed by the client random; swapping them gives a
		// different key block.
		final byte[] seed = new byte[serverRandom.length + clientRandom.length];
		System.arraycopy(serverRandom, 0, seed, 0, serverRandom.length);
		System.arraycopy(clientRandom, 0, seed, serverRandom.length, clientRandom.length);
		return PRF(sp.getMasterSecret(), "key expansion", seed, size);
	}
}
