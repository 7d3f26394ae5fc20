/*
 * Runs the owner's connect on a separate thread for asynchronous start.
 */
package renralia;

final class RequestThread extends Thread {

    private final HttpRequest owner;

    RequestThread(HttpRequest owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.connect();
    }

}
