package renralia;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 (BouncyCastle's SHA256Digest).
 */
public final class RandomCore extends SHA256Digest {
}
