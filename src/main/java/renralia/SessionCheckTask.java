package renralia;

import java.util.TimerTask;

final class SessionCheckTask extends TimerTask {
    private final ProtocolSession session;

    SessionCheckTask(final ProtocolSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        if (ProtocolSession.normalizeStatus(ProtocolSession.getTargetStatus(this.session)) == 1) {
            ProtocolSession.getConnection(this.session).sendPing();
        }
    }
}
