/*
 * Timer task that restarts the session with the stored status byte and the session's current
 * description, passing true. It acts only while getStatus() reports 1; any other state makes the
 * run do nothing.
 */
package renralia;

import java.util.TimerTask;

final class ResendStatusTask extends TimerTask {
    private final byte status;
    private final ProtocolSession session;

    ResendStatusTask(final ProtocolSession session, final byte status) {
        this.session = session;
        this.status = status;
    }

    @Override
    public final void run() {
        if (this.session.getStatus() != 1) {
            return;
        }
        this.session.startSession(this.status, this.session.getStatusDescription(), true);
    }
}
