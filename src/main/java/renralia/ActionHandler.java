package renralia;

/** Runs an action by code and takes the answer to the prompt it raised. */
public interface ActionHandler {
    void handleAction(int action);

    /**
     * Gets the action code back together with the answer to its prompt.
     */
    void handleActionResult(int action, boolean success);
}
