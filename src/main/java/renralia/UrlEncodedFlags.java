package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class UrlEncodedFlags {
    private int flags = 0;

    public static String encodeUrl(String text, String charset) throws UnsupportedEncodingException {
        int i = 0;
        int newLength = 0;
        boolean resetWriter = false;
        StringBuffer source = new StringBuffer(text.length());
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, charset);
        while (i < text.length()) {
            char char1;
            if (isUnreserved(char1 = text.charAt(i))) {
                if (char1 == ' ') {
                    char1 = '+';
                    newLength = 1;
                }
                source.append((char)char1);
                resetWriter = true;
            }
            else {
                try {
                    if (resetWriter) {
                        outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, charset);
                        resetWriter = false;
                    }
                    outputStreamWriter.write((int)char1);
                    // a surrogate pair is encoded as one code point
                    if (char1 >= '\ud800' && char1 <= '\udbff' && i + 1 < text.length()) {
                        final char char2 = text.charAt(i + 1);
                        if (char2 >= '\udc00' && char2 <= '\udfff') {
                            outputStreamWriter.write((int)char2);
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
                    source.append('%');
                    source.append(toHexDigit(byteArray[j] >> 4 & 0xF, 16));
                    source.append(toHexDigit(byteArray[j] & 0xF, 16));
                }
                byteArrayOutputStream.reset();
                newLength = 1;
            }
            ++i;
        }
        String s;
        if (newLength != 0) {
            s = source.toString();
        }
        else {
            s = text;
        }
        return s;
    }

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
        return (this.flags & n) > 0;
    }

    public void addFlags(final int n) {
        this.flags |= (n & 0x3);
    }

    public void removeFlags(final int n) {
        this.flags &= (0x7FFFFFFF ^ n);
    }

    public void setModeOne() {
        this.removeFlags(2);
        this.addFlags(1);
    }

    public void setModeTwo() {
        this.removeFlags(1);
        this.addFlags(2);
    }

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
