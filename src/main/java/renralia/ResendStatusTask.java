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
        if (ProtocolSession.getStatusValue(this.session) != 1) {
            return;
        }
        ProtocolSession.connectWith(this.session, this.status, ProtocolSession.getDescription(this.session), true);
    }
}
