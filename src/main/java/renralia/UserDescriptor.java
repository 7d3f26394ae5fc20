/*
 * Decodes one user entry: uin int, type byte in a 4-byte slot, two skipped ints, a skipped short,
 * status byte, a skipped byte, flags int, then a length-prefixed UTF-8 description. size is the
 * number of bytes consumed, 28 + description length, so a 10-byte description gives 38. The
 * description is trimmed and '\n' becomes a space, then it is passed to DateTextUtil.replaceAll
 * with "\r".
 */
package renralia;

public final class UserDescriptor {
    final int uin;
    private int flags;
    final int size;
    final byte type;
    private byte status;
    final String description;
    private final int descriptionLength;

    UserDescriptor(final byte[] array, int n) {
        final int start = n;
        this.uin = ByteCodec.readInt(array, n);
        n += 4;
        this.type = ByteCodec.readByte(array, n);
        // Only the first byte of this 4-byte field is kept as type; the cursor skips all four.
        n += 4;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readShort(array, n);
        n += 2;
        this.status = ByteCodec.readByte(array, n);
        n++;
        ByteCodec.readByte(array, n);
        n++;
        this.flags = ByteCodec.readInt(array, n);
        n += 4;
        this.descriptionLength = ByteCodec.readInt(array, n);
        n += 4;
        // A zero length gives an empty description and consumes no further bytes.
        if (this.descriptionLength != 0) {
            this.description = DateTextUtil.replaceAll(ByteCodec.readString(array, n, this.descriptionLength, "UTF-8").trim().replace('\n', ' '), "\r", "");
            n += this.descriptionLength;
        }
        else {
            this.description = "";
        }
        this.size = n - start;
    }

    public final int getUin() {
        return this.uin;
    }

    public final byte getType() {
        return this.type;
    }

    public final String getDescription() {
        return this.description;
    }

    public final byte getStatus() {
        return this.status;
    }

    public final boolean hasFlag(final int n) {
        return (this.flags & n) != 0x0;
    }
}
