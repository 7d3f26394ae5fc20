/*
 * Callbacks for a connection's open, close, packet and error events, plus its read size.
 */
package renralia;

public interface ConnectionListener {
	public void onError(byte code, Exception e);

	public int getReadSize();

	public void onOpen();

	public void onClose();

	public void onPacket(byte[] packet);
}
