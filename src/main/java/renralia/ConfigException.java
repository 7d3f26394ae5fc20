package renralia;

/** A configuration download or its contents failed; the message is a short code. */
public final class ConfigException extends Exception {
    public ConfigException(String message) {
        // The short code becomes the exception's message, so getMessage returns it.
        super(message);
    }
}
