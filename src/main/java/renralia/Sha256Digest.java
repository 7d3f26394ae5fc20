package renralia;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 (BouncyCastle's SHA256Digest).
 */
public final class Sha256Digest extends SHA256Digest {
}
