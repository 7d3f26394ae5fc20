package renralia;

/**
 * Callbacks a transport raises for connection events, errors and received packets.
 */
public interface ConnectionListener {
	public void onError(byte b, Exception e);

	public int getTimeout();

	public void onOpen();

	public void onClose();

	public void onPacket(byte[] b);
}
