package renralia;

/**
 * A public key as crypto parameters (BouncyCastle's AsymmetricKeyParameter); each *KeyParams class
 * extends its BouncyCastle key class.
 */
public interface KeyParams {
}
