/*
 * Holds the bytes of one attachment, either filled in pieces while receiving or wrapped from local
 * bytes and handed out in slices for sending. For receiving, the size/crc/kind constructor is
 * followed by allocateData, then repeated appendData calls until isComplete. For sending, the
 * byte[] constructor computes a CRC-32 and names the file "<crc>.jpg", then nextChunk walks the
 * data. Both directions move the same position cursor, so one instance should not be filled and
 * sliced at once. After releaseData, isComplete, nextChunk and toImage throw because data is null.
 */
package renralia;

import javax.microedition.lcdui.Image;

public final class Attachment {
    private int size;
    private int position;
    private int kind;
    private int crc;
    private String fileName;
    private byte[] data;

    /**
     * Receiving form: data stays null and fileName stays unset until allocateData and setFileName
     * are called.
     */
    Attachment(final int size, final int crc, final int kind) {
        this.size = size;
        this.crc = crc;
        this.kind = kind;
    }

    Attachment(final byte[] data) {
        this.data = data;
        this.size = this.data.length;
        this.crc = computeCrc32(this.data);
        // The CRC is appended as a signed decimal, so a CRC with the top bit set gives a name
        // starting with '-'.
        this.fileName = new StringBuffer().append(this.crc).append(".jpg").toString();
    }

    /**
     * Returns false instead of letting OutOfMemoryError escape, so a large incoming size can be
     * refused; on success the cursor restarts at 0 for appendData.
     */
    final boolean allocateData() {
        try {
            this.data = new byte[this.size];
        }
        catch (OutOfMemoryError error) {
            return false;
        }
        this.position = 0;
        return true;
    }

    public final void releaseData() {
        this.data = null;
    }

    /**
     * Copies into the buffer at the cursor; writing past size bytes makes System.arraycopy throw
     * instead of growing the buffer.
     */
    final void appendData(final byte[] source, final int offset, final int count) {
        System.arraycopy(source, offset, this.data, this.position, count);
        this.position += count;
    }

    // returns {more chunks follow, chunk offset, chunk length}; the first chunk leaves room for the file name
    final int[] nextChunk() {
        final int[] array;
        (array = new int[3])[1] = this.position;
        // Slices are at most 1900 bytes, and the first is shortened by name length minus one. With
        // a 7-character name the first slice is 1894 bytes and later ones 1900.
        array[2] = 1900;
        if (this.position == 0) {
            // Needs fileName to be set, so with the receiving constructor setFileName must come
            // first.
            array[2] -= this.fileName.length() - 1;
        }
        final int n;
        // The last slice takes what remains and leaves the "more" flag at 0. Example: 3000 bytes
        // and a 7-character name give {1, 0, 1894}, then {0, 1894, 1106}.
        if ((n = this.data.length - this.position) <= array[2]) {
            array[2] = n;
        }
        else {
            array[0] = 1;
        }
        this.position += array[2];
        return array;
    }

    final boolean isComplete() {
        return this.position == this.data.length;
    }

    public final int getSize() {
        return this.size;
    }

    public final int getCrc() {
        return this.crc;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final String getFileName() {
        return this.fileName;
    }

    final void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public final Image toImage() {
        return Image.createImage(this.data, 0, this.data.length);
    }

    public final int getKind() {
        return this.kind;
    }

    private static int computeCrc32(final byte[] array) {
        // The 256-entry lookup table is rebuilt on every call.
        final int[] table = new int[256];
        int n = 0;
        while (n < 256) {
            int value = n;
            int i = 8;
            while (--i >= 0) {
                if ((value & 0x1) != 0x0) {
                    value = (value >>> 1 ^ 0xEDB88320);
                }
                else {
                    value >>>= 1;
                }
            }
            table[n] = value;
            ++n;
        }
        int crc = -1;
        int index = 0;
        // Table-driven reflected CRC-32: starts from all ones, and the & 0xFF keeps only the low 8
        // bits after the sign-extended byte is XORed in. The result is inverted on return.
        for (int remaining = array.length; --remaining >= 0; crc = (table[(crc ^ array[index++]) & 0xFF] ^ crc >>> 8)) {}
        return ~crc;
    }
}
