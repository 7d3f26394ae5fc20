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
		while (!SocketTransport.isCloseRequested(this.owner)) {
			synchronized (SocketTransport.getLock(this.owner)) {
				try {
					// Wakes on notify or after the timeout; with no pending data the stored body
					// is written again, keeping the link alive.
					SocketTransport.getLock(this.owner).wait(SocketTransport.getBodyLength(this.owner));
				} catch (InterruptedException ie) {
					;
				}
			}
			if (SocketTransport.isCloseRequested(this.owner)) {
				// Close requested while still connected: loop again until the connection drops,
				// then release the streams.
				if (!SocketTransport.isConnected(this.owner)) {
					SocketTransport.closeStreamsOf(this.owner);
					SocketTransport.clearWriter(this.owner, null);
					return;
				}
				continue;
			}
			if (SocketTransport.getPending(this.owner).size() == 0) {
				if (SocketTransport.getBody(this.owner) != null)
					SocketTransport.writeBytesOf(this.owner, SocketTransport.getBody(this.owner));
				continue;
			}
			while (SocketTransport.getPending(this.owner).size() != 0 && !SocketTransport.isCloseRequested(this.owner)) {
				final byte[] b = (byte[]) SocketTransport.getPending(this.owner).elementAt(0);
				// Removed before writing so a failed write never resends the same packet.
				SocketTransport.getPending(this.owner).removeElementAt(0);
				SocketTransport.writeBytesOf(this.owner, b);
			}
		}
		SocketTransport.closeStreamsOf(this.owner);
		SocketTransport.clearWriter(this.owner, null);
	}

	SenderThread(final SocketTransport owner, final byte marker) {
		this(owner);
	}
}
