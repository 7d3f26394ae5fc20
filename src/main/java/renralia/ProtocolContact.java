/*
 * Holds a contact's uuid and five relation booleans, and packs the booleans into one flags byte at
 * construction: buddy 0x1, friend 0x2, ignored 0x4, buddyTemporary 0x8, noArchive 0x40. uuid and
 * flags are final and package-visible. The booleans are kept only for toString, which prints both
 * forms.
 */
package renralia;

public final class ProtocolContact {
    final UnifiedUserId uuid;
    final byte flags;
    private boolean buddy;
    private boolean ignored;
    private boolean friend;
    private boolean buddyTemporary;
    private boolean noArchive;

    public ProtocolContact(final UnifiedUserId uuid, final boolean buddy, final boolean ignored, final boolean friend, final boolean buddyTemporary, final boolean noArchive) {
        this.uuid = uuid;
        this.buddy = buddy;
        this.ignored = ignored;
        this.friend = friend;
        this.buddyTemporary = buddyTemporary;
        this.noArchive = noArchive;
        // Plain assignment for the first bit is enough because bits starts at 0.
        byte bits = 0;
        if (buddy) {
            bits = 1;
        }
        if (ignored) {
            bits |= 0x4;
        }
        if (friend) {
            bits |= 0x2;
        }
        if (buddyTemporary) {
            bits |= 0x8;
        }
        if (noArchive) {
            bits |= 0x40;
        }
        this.flags = bits;
    }

    @Override
    public final String toString() {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("GGProtocolContact [uuid=").append(this.uuid).append(", flagFriend=").append(this.flags).append(" (");
        final StringBuffer sb2 = new StringBuffer();
        if ((this.flags & 0x1) != 0x0) {
            sb2.append("USER_BUDDY");
        }
        if ((this.flags & 0x2) != 0x0) {
            // '|' goes only between names, so no flags set gives "0 ()".
            if (sb2.length() != 0) {
                sb2.append('|');
            }
            sb2.append("USER_FRIEND");
        }
        if ((this.flags & 0x4) != 0x0) {
            if (sb2.length() != 0) {
                sb2.append('|');
            }
            sb2.append("USER_BLOCKED");
        }
        if ((this.flags & 0x8) != 0x0) {
            if (sb2.length() != 0) {
                sb2.append('|');
            }
            sb2.append("USER_BUDDY_TEMPORARY");
        }
        if ((this.flags & 0x40) != 0x0) {
            if (sb2.length() != 0) {
                sb2.append('|');
            }
            sb2.append("USER_NO_ARCHIVE");
        }
        return sb.append(sb2).append(')').append(", buddy=").append(this.buddy).append(", ignored=").append(this.ignored).append(", friend=").append(this.friend).append(", buddyTemporary=").append(this.buddyTemporary).append(", noArchive=").append(this.noArchive).append("]").toString();
    }
}
