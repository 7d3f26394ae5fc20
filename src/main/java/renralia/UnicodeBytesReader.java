package renralia;

import java.io.Reader;

/**
 * Reader over a byte array holding two bytes per char; every read starts again from the first
 * byte.
 */
public final class UnicodeBytesReader extends Reader {
	private byte[] data = null;

	public final void setData(byte[] bytes) {
		this.data = bytes;
	}

	public final void close() {
	}

	// each char is stored as two bytes, low byte first
	public final int read(char[] buffer, int offset, int length) {
		// Arrays shorter than one char report end of input.
		if ((this.data == null) || (this.data.length < 2))
			return -1;
		int i = 0;
		// Stops at the end of the data or after length chars.
		for (int j = 0; (j < this.data.length) && (i < length); i++) {
			int k;
			if ((k = this.data[j]) < 0) {
				k += 256;
			}

			int m;
			if ((m = this.data[(j + 1)]) < 0) {
				m += 256;
			}
			// Bytes 0x41 then 0x00 give 'A'.
			buffer[(offset + i)] = ((char) (k | m << 8));

			j += 2;
		}

		return i;
	}
}
