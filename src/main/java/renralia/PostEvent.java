package renralia;

/** A three-text prompt (message, confirm, cancel); the answer goes back to handler with code. */
public final class PostEvent {
    public ActionHandler handler;
    /**
     * code lets one handler tell its different prompts apart.
     */
    public int code;
    public String message;
    public String confirmLabel;
    public String cancelLabel;
}
