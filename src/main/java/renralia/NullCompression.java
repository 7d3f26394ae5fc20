package renralia;

import org.bouncycastle.crypto.tls.TlsNullCompression;

/**
 * The TLS null compression method (BouncyCastle's TlsNullCompression).
 */
public final class NullCompression extends TlsNullCompression {
}
