package renralia;

/** Layout flags of a message. */
public final class MessageInfo {
    private int flags;

    /**
     * True when any bit of mask is set, not all of them; a mask of 0 always gives false.
     */
    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
}
