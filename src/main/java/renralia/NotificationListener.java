package renralia;

/**
 * Callbacks from NotificationManager when its set of notifications or their icons change.
 */
public interface NotificationListener {
    /**
     * Invoked when the set of remote notifications changes.
     */
    public void onNotificationsChanged();

    public void onImageLoaded();
}
