package renralia;

/**
 * Writer loop for one SocketTransport; it drains the pending queue in order and exits once close
 * is requested.
 */
final class SenderThread extends Thread {
	private final SocketTransport owner;

	private SenderThread(final SocketTransport owner) {
		super();
		this.owner = owner;
	}

	public final void run() {
		while (!this.owner.closeRequested) {
			synchronized (this.owner.lock) {
				try {
					// Wakes on notify or after the timeout; with no pending data the keep-alive packet
					// is written again, keeping the link alive. A packet queued while this thread
					// was not waiting (its notify already given) is sent without waiting, and so is
					// a close requested once the connection has dropped.
					if (this.owner.pending.size() == 0 && (this.owner.open || !this.owner.closeRequested))
						this.owner.lock.wait(this.owner.keepAliveInterval);
				} catch (InterruptedException ie) {
					;
				}
			}
			if (this.owner.closeRequested) {
				// Close requested while still connected: loop again until the connection drops,
				// then release the streams.
				if (!this.owner.open) {
					this.owner.closeStreams();
					this.owner.writer = null;
					return;
				}
				continue;
			}
			if (this.owner.pending.size() == 0) {
				if (this.owner.keepAlivePacket != null)
					this.owner.writeDirect(this.owner.keepAlivePacket);
				continue;
			}
			while (this.owner.pending.size() != 0 && !this.owner.closeRequested) {
				final byte[] b = (byte[]) this.owner.pending.elementAt(0);
				// Removed before writing so a failed write never resends the same packet.
				this.owner.pending.removeElementAt(0);
				this.owner.writeDirect(b);
			}
		}
		this.owner.closeStreams();
		this.owner.writer = null;
	}

	SenderThread(final SocketTransport owner, final byte marker) {
		this(owner);
	}
}
