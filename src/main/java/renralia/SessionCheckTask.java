/*
 * Timer task that closes the session's transport when the session's targetStatus, after
 * normalizeStatus, equals 1. Otherwise it does nothing.
 */
package renralia;

import java.util.TimerTask;

final class SessionCheckTask extends TimerTask {
    private final ProtocolSession session;

    SessionCheckTask(final ProtocolSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        if (ProtocolSession.normalizeStatus(this.session.targetStatus) == 1) {
            this.session.transport.close();
        }
    }
}
