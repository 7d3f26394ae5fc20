package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Little-endian packing of numbers and strings in byte arrays, text encodings and small URL
 * helpers. The write methods return the number of bytes written.
 */
public final class ByteCodec {
    // Windows-1250 bytes 0x80-0xFF, for a VM that lacks the charset (CLDC has only ISO-8859-1
    // and UTF-8).
    private static final String CP1250 =
        "\u20ac\ufffd\u201a\ufffd\u201e\u2026\u2020\u2021\ufffd\u2030\u0160\u2039\u015a\u0164\u017d\u0179" +
        "\ufffd\u2018\u2019\u201c\u201d\u2022\u2013\u2014\ufffd\u2122\u0161\u203a\u015b\u0165\u017e\u017a" +
        "\u00a0\u02c7\u02d8\u0141\u00a4\u0104\u00a6\u00a7\u00a8\u00a9\u015e\u00ab\u00ac\u00ad\u00ae\u017b" +
        "\u00b0\u00b1\u02db\u0142\u00b4\u00b5\u00b6\u00b7\u00b8\u0105\u015f\u00bb\u013d\u02dd\u013e\u017c" +
        "\u0154\u00c1\u00c2\u0102\u00c4\u0139\u0106\u00c7\u010c\u00c9\u0118\u00cb\u011a\u00cd\u00ce\u010e" +
        "\u0110\u0143\u0147\u00d3\u00d4\u0150\u00d6\u00d7\u0158\u016e\u00da\u0170\u00dc\u00dd\u0162\u00df" +
        "\u0155\u00e1\u00e2\u0103\u00e4\u013a\u0107\u00e7\u010d\u00e9\u0119\u00eb\u011b\u00ed\u00ee\u010f" +
        "\u0111\u0144\u0148\u00f3\u00f4\u0151\u00f6\u00f7\u0159\u016f\u00fa\u0171\u00fc\u00fd\u0163\u02d9";

    private ByteCodec() {
    }

    public static byte readByte(byte[] b, int o) {
        return b[o];
    }

    public static short readShort(byte[] b, int o) {
        // Low byte first, e.g. bytes 0x34, 0x12 give 0x1234.
        return (short) ((b[o] & 0xff) | (b[o + 1] & 0xff) << 8);
    }

    public static int readInt(byte[] b, int o) {
        // The top byte, shifted by 24, carries the sign of the result.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    public static long readLong(byte[] b, int o) {
        // The low half is masked so its sign does not spill into the high half. For example, low
        // 0xFFFFFFFF stays 0x00000000FFFFFFFF.
        return (readInt(b, o) & 0xffffffffL) | (long) readInt(b, o + 4) << 32;
    }

    public static int writeByte(byte[] b, int o, int v) {
        b[o] = (byte) v;
        return 1;
    }

    public static int writeShort(byte[] b, int o, short v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        return 2;
    }

    public static int writeInt(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++)
            b[o + i] = (byte) (v >> (i << 3));
        return 4;
    }

    public static int writeLong(byte[] b, int o, long v) {
        writeInt(b, o, (int) v);
        writeInt(b, o + 4, (int) (v >> 32));
        return 8;
    }

    /** Writes s zero-terminated in Windows-1250; returns the bytes written with the terminator. */
    public static int writeString(byte[] b, int o, String s) {
        // b needs room for the encoded bytes plus one for the terminator.
        int n = encode(b, o, s, "Windows-1250");
        b[o + n] = 0;
        return n + 1;
    }

    /** Decodes len bytes at o in the named charset. */
    public static String readString(byte[] b, int o, int len, String cs) {
        try {
            return new String(b, o, len, cs);
        } catch (UnsupportedEncodingException e) {
            char[] c = new char[len];
            for (int i = 0; i < len; i++) {
                int x = b[o + i] & 0xff;
                // Bytes below 0x80 are taken as they are. Byte 0x80 maps to the first table entry,
                // and so on.
                c[i] = x < 0x80 ? (char) x : CP1250.charAt(x - 0x80);
            }
            return new String(c);
        }
    }

    /** Decodes from o up to a zero byte, or to the end of the array. */
    public static String decodeString(byte[] b, int o, String cs) {
        int end = o;
        // With no zero byte, everything up to the end of the array is read.
        while (end < b.length && b[end] != 0)
            end++;
        return readString(b, o, end - o, cs);
    }

    public static byte[] encode(String s, String cs) {
        try {
            return s.getBytes(cs);
        } catch (UnsupportedEncodingException e) {
            byte[] b = new byte[s.length()];
            for (int i = 0; i < b.length; i++) {
                int c = s.charAt(i);
                if (c >= 0x80) {
                    int k = CP1250.indexOf(c);
                    // Characters outside the table, and the table's own replacement character,
                    // become '?'. Each character is one byte, so the length equals s.length().
                    c = k < 0 || c == 0xfffd ? '?' : 0x80 + k;
                }
                b[i] = (byte) c;
            }
            return b;
        }
    }

    /** Encodes s into dst at o; returns the bytes written. */
    public static int encode(byte[] dst, int o, String s, String cs) {
        byte[] b = encode(s, cs);
        // dst must have room from o on, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(b, 0, dst, o, b.length);
        return b.length;
    }

    /** URL-encodes s as UTF-8. */
    public static String urlEncode(String s) {
        try {
            return UrlEncodedFlags.encodeUrl(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // s is returned unencoded when UTF-8 is unsupported.
            return s;
        }
    }

    /** URL-decodes s: '+' is a space, %XX a byte; the bytes are read as UTF-8. */
    public static String decodeText(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()) {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    out.write(c);
                }
            } else if (c < 0x80) {
                out.write(c);
            } else {
                // Other characters are re-encoded as UTF-8 so that the whole buffer decodes as
                // UTF-8.
                byte[] b = encode(String.valueOf(c), "UTF-8");
                out.write(b, 0, b.length);
            }
        }
        byte[] b = out.toByteArray();
        return readString(b, 0, b.length, "UTF-8");
    }

    /** Trims the address; adds http:// when it has no scheme and / when it has no path. */
    public static String normalizeUrl(String url) {
        url = url.trim();
        if (url.indexOf("://") == -1)
            url = "http://" + url;
        int h = url.indexOf("://") + 3, q = url.indexOf('?', h), p = url.indexOf('/', h);
        if (q == -1)
            q = url.length();
        // A slash that appears only inside the query does not count as a path.
        if (p == -1 || p > q)
            url = url.substring(0, q) + "/" + url.substring(q);
        return url;
    }

    /** Whether a link (www., http://, https://) starts at pos of the lower-case text. */
    public static boolean isLinkAt(String text, int pos) {
        // The match is case-sensitive, so the caller passes lower-case text.
        return text.startsWith("www.", pos) || text.startsWith("http://", pos)
                || text.startsWith("https://", pos);
    }

    /**
     * Whether ex is an I/O-level connection failure (refused, timed out, reset, no route, failed
     * native SSL handshake), after which the in-app TLS client is tried.
     */
    public static boolean isConnectionError(Exception ex) {
        // Any IOException counts, not only the failures listed above.
        return ex instanceof IOException;
    }
}
