package renralia;

/**
 * One glyph of a bitmap font: its character code, its pixel bytes and its width.
 */
final class Glyph
{
    short id;
    byte[] data;
    /**
     * The width is stored as a byte, so widths over 127 read back negative.
     */
    byte width;
}
