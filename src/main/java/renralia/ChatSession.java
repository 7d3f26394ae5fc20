package renralia;

import java.util.Vector;

/**
 * One contact's conversation: its messages, the pending count, the unseen flag and the typing and
 * waiting indicators with their timestamps.
 */
public final class ChatSession {
    private Contact contact;
    public Vector messages;
    private int pendingCount;
    private boolean unseen;
    private boolean typing;
    private boolean waiting;
    private long typingSince;
    private long waitingSince;
    public String lastText;
    public int state;

    public ChatSession(Contact contact) {
        this.contact = contact;
        pendingCount = 0;
        unseen = false;
        typing = false;
        waiting = false;
        typingSince = 0L;
        waitingSince = 0L;
        messages = new Vector();
    }

    public final long getUin() {
        // A session without a contact reports uin 0.
        return contact != null ? contact.getNumber() : 0L;
    }

    public final Contact getContact() {
        return contact;
    }

    public final void setContact(Contact newContact) {
        contact = newContact;
    }

    public final int getPendingCount() {
        return pendingCount;
    }

    /**
     * Each received message adds one and flags the session as unseen.
     */
    public final void markPending() {
        pendingCount = pendingCount + 1;
        unseen = true;
    }

    /**
     * Never goes below zero; unseen is cleared once the count reaches zero, never set here.
     */
    public final void unmarkPending() {
        if (pendingCount > 0) {
            pendingCount = pendingCount - 1;
        } else {
            pendingCount = 0;
        }
        // clearUnseen leaves the count as it is, so hasPending can be true while isUnseen is
        // false.
        unseen = unseen && pendingCount > 0;
    }

    public final void resetPending() {
        pendingCount = 0;
        unseen = false;
    }

    public final void clearUnseen() {
        unseen = false;
    }

    public final boolean hasPending() {
        return pendingCount > 0 ? true : false;
    }

    public final boolean isUnseen() {
        return unseen;
    }

    /**
     * The start time is only taken when turning typing on, so staleness counts from the latest
     * start.
     */
    public final void setTyping(boolean typing) {
        this.typing = typing;
        if (this.typing) {
            typingSince = System.currentTimeMillis();
        }
    }

    public final boolean isTyping() {
        return typing;
    }

    /** Returns true if typing indicator has been active for more than 5 seconds. */
    public final boolean isTypingStale() {
        // Turning typing off keeps typingSince. Staleness is only reported while typing is set.
        return typing && System.currentTimeMillis() - typingSince > 5000L;
    }

    /**
     * The timestamp is taken when waiting is cleared, not when set.
     */
    public final void setWaiting(boolean waiting) {
        if (waiting) {
            this.waiting = true;
        } else {
            this.waiting = false;
            waitingSince = System.currentTimeMillis();
        }
    }

    /** Returns true if waiting is set and more than 5 seconds passed since it was last cleared. */
    public final boolean isWaitingStale() {
        // waitingSince starts at 0, so waiting that is set before any clear reads as stale at
        // once.
        return waiting && System.currentTimeMillis() - waitingSince > 5000L;
    }

    /**
     * The contact, waiting and both timestamps are kept.
     */
    public final void reset() {
        messages.removeAllElements();
        pendingCount = 0;
        unseen = false;
        typing = false;
        lastText = null;
    }
}
