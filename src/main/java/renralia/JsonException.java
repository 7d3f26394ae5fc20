package renralia;

/**
 * Exception carrying a detail message.
 */
public final class JsonException extends RuntimeException
{
    /**
     * Constructs exception with given details message.
     * 
     * @param message
     *        the detailed message of the exception
     */
    public JsonException(String message)
    {
        // Super call is the first statement, so the message is stored as-is; a null message is
        // accepted.
        super(message);
    }

    /**
     * Constructs exception from given other exception.
     * 
     * @param origin
     *        other exception whose message is taken over, must not be {@code null}
     */
    public JsonException(Throwable origin)
    {
        // Only the message is copied and no cause is chained, so the origin's stack trace is lost
        // here.
        super(origin.getMessage());
    }
}
