/*
 * Computes an Adler-32 checksum incrementally: update may be called repeatedly on successive byte
 * ranges, and getAdler returns the running value as an unsigned number.
 */
package renralia;

public final class Checksum
{
    private int adler;

    public Checksum()
    {
        adler = 1;
    }

    public final void update(byte[] data, int min, int len)
    {
        int adler_low = adler & 0xFFFF;
        int adler_high = adler >>> 16;
        while (len > 0)
        {
            // Chunks of at most 3800 bytes keep both unreduced sums within int range until the
            // modulo that follows each chunk.
            int ll = (len < 3800)? len : 3800;
            len -= ll;
            while (--ll >= 0)
            {
                adler_low += data[min++] & 0xFF;
                adler_high += adler_low;
            }
            adler_low %= 65521;
            adler_high %= 65521;
        }
        adler = (adler_high << 16) | adler_low;
    }

    public final long getAdler()
    {
        return adler & 0xffffffffL;
    }
}
