package renralia;

import java.util.Vector;

public final class ChatList extends Vector {
    public ChatList(int capacity) { super(capacity); }
    public ChatList() { super(); }

    public final Chat entryAt(int i) { return (Chat) elementAt(i); }

    /**
     * Returns the first element the given entry matches, or null for a null entry or no match.
     */
    public final Chat findMatch(Chat entry) {
        if (entry != null) {
            for (int i = 0; i < size(); ++i) {
                Chat candidate = entryAt(i);
                if (entry.isSameAs(candidate)) return candidate;
            }
        }
        return null;
    }

    public final void removeMatch(Chat entry) {
        if (entry == null) return;
        for (int i = 0; i < size(); ++i) {
            // Only the first match is removed; later matches stay in the list.
            if (entry.isSameAs(entryAt(i))) { removeElementAt(i); return; }
        }
    }

    // Drops entries without a positive id and earlier entries sharing an id with a later one
    public final void pruneEntries() {
        int i = size() - 1;
        while (i >= 0) {
            Chat current = entryAt(i);
            // An id of 0 or -1, meaning no number, drops the entry.
            if (current.getUin() <= 0) {
                removeElementAt(i);
                --i;
                continue;
            }
            --i;
            // Removing at j shifts only later entries, so j keeps counting down. i drops once per
            // removal so it stays on the last entry before current. For example, uins [5,7,5]
            // become [7,5].
            for (int j = i; j >= 0; --j) {
                Chat other = entryAt(j);
                if (current.getUin() == other.getUin()) {
                    removeElementAt(j);
                    --i;
                }
            }
        }
    }
}
