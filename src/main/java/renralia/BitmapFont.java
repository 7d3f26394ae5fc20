package renralia;

/**
 * A bitmap font loaded by Toolkit.loadFont: its glyphs sorted by character code and the height
 * they all share.
 */
final class BitmapFont
{
    Glyph[] glyphs;
    int height;
}
