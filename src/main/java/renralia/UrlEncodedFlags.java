/*
 * Provides two separate things. The static encodeUrl form-encodes text in a given charset.
 * Instances hold a small bit set where addFlags can only set bits 1 and 2. markChanged and
 * markRemoved switch between those two bits, so at most one of them stays set after either call.
 */
package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class UrlEncodedFlags {
    private int flags = 0;

    /**
     * Letters, digits and "-_.*" are kept and a space becomes '+'. Every other character is
     * encoded in charset and each byte is written as %XX in upper case. With UTF-8, "a b/é"
     * becomes "a+b%2F%C3%A9". When nothing changes, the same text instance is returned. An unknown
     * charset throws at the first writer even if all characters are kept.
     */
    public static String encodeUrl(String text, String charset) throws UnsupportedEncodingException {
        int i = 0;
        boolean changed = false;
        boolean resetWriter = false;
        StringBuffer encoded = new StringBuffer(text.length());
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, charset);
        while (i < text.length()) {
            char c;
            if (isUnreserved(c = text.charAt(i))) {
                if (c == ' ') {
                    c = '+';
                    changed = true;
                }
                encoded.append(c);
                resetWriter = true;
            }
            else {
                try {
                    // A fresh writer is created after each run of kept characters, so encoder
                    // state carries over only within a run of consecutive encoded characters. All
                    // writers share the byte stream, which is reset after each character.
                    if (resetWriter) {
                        outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, charset);
                        resetWriter = false;
                    }
                    outputStreamWriter.write(c);
                    // a surrogate pair is encoded as one code point
                    if (c >= '\ud800' && c <= '\udbff' && i + 1 < text.length()) {
                        final char low = text.charAt(i + 1);
                        if (low >= '\udc00' && low <= '\udfff') {
                            outputStreamWriter.write(low);
                            ++i;
                        }
                    }
                    outputStreamWriter.flush();
                }
                catch (IOException e) {
                    byteArrayOutputStream.reset();
                    ++i;
                    continue;
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                for (int j = 0; j < byteArray.length; ++j) {
                    encoded.append('%');
                    // >> 4 sign-extends a negative byte, but & 0xF keeps the high nibble: 0xC3
                    // (-61) >> 4 = -4, and & 0xF = 0xC.
                    encoded.append(toHexDigit(byteArray[j] >> 4 & 0xF, 16));
                    encoded.append(toHexDigit(byteArray[j] & 0xF, 16));
                }
                byteArrayOutputStream.reset();
                changed = true;
            }
            ++i;
        }
        String s;
        if (changed) {
            s = encoded.toString();
        }
        else {
            s = text;
        }
        return s;
    }

    /**
     * Linear search through the allowed characters. The space is included so the caller can turn
     * it into '+'.
     */
    private static boolean isUnreserved(final int n) {
        boolean b = false;
        for (int i = 0; i < "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.*".length(); ++i) {
            if ("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.*".charAt(i) == n) {
                b = true;
                break;
            }
        }
        return b;
    }

    public UrlEncodedFlags() {
    }

    public UrlEncodedFlags(final int flags) {
        this.addFlags(flags);
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean hasFlag(final int n) {
        // flags only ever holds bits 1 and 2, so it is never negative. hasFlag(3) is true when
        // either bit is set.
        return (this.flags & n) > 0;
    }

    public void addFlags(final int n) {
        // The mask drops every other bit: addFlags(6) sets only 2.
        this.flags |= (n & 0x3);
    }

    public void removeFlags(final int n) {
        // XOR with 0x7FFFFFFF clears the bits of n and the sign bit. Flags can hold only bits 1
        // and 2, so clearing the sign bit changes nothing.
        this.flags &= (0x7FFFFFFF ^ n);
    }

    public void markChanged() {
        this.removeFlags(2);
        this.addFlags(1);
    }

    public void markRemoved() {
        this.removeFlags(1);
        this.addFlags(2);
    }

    /**
     * Returns an upper-case digit for 0 ≤ value < radix and '\0' otherwise. Example: 12 becomes 12
     * + 65 - 10 = 67, which is 'C'.
     */
    private static char toHexDigit(int value, final int radix) {
        char c = '\0';
        if (value < radix && value >= 0) {
            if (value < 10) {
                c = (char)(value + 48);
            }
            else {
                value += 65;
                c = (char)(value - 10);
            }
        }
        return c;
    }
}
