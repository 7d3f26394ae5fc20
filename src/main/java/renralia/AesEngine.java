package renralia;

import org.bouncycastle.crypto.engines.AESFastEngine;

/**
 * AES (BouncyCastle's AESFastEngine).
 */
public final class AesEngine extends AESFastEngine {
}
