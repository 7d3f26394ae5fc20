/*
 * Mutable holder with package-visible fields; the byte constructor argument is ignored.
 */
package renralia;

final class PendingValue {
    byte type;
    boolean enabled;
    int index;
    String label;

    private PendingValue() {
    }

    PendingValue(final byte b) {
        this();
    }
}
