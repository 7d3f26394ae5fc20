package renralia;

final class LookupThread extends Thread {
    private final String key;
    private final ServerConfig owner;

    LookupThread(ServerConfig owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    /**
     * The response is stored and notify is called under the thread's own monitor, so a waiter
     * synchronized on this thread wakes after the response is set.
     */
    public final void run() {
        HttpRequestBase req = owner.sendRequest(key);
        synchronized (this) {
            owner.pendingResponse = req;
            try {
                notify();
            } catch (Exception e) {
            }
        }
    }
}
