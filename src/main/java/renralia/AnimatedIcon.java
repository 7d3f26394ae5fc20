/*
 * Shows one frame at a time from a horizontal image strip and steps through a list of frame
 * entries as the item is painted. paint advances to the next entry once its delay has passed since
 * the last step, and paintExtra copies the chosen slice of the strip to the screen.
 */
package renralia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedIcon extends FormItem
{
  public AnimatedIcon(Image image, int imageCount, int[] imageDelays, String text)
  {
    super(-1, image.getHeight(), 65552L);
    this.children = null;
    // Each frame is an equal slice of the strip, so a 64-pixel strip with imageCount 4 gives
    // slices 16 wide; an imageCount of zero throws ArithmeticException.
    setRequestedWidth(image.getWidth() / imageCount);
    setText(text.toLowerCase());
    strip = image;
    frames = imageDelays;
    // A step of zero keeps the current entry, so the first frame is chosen before any paint.
    advanceFrame(0);
  }

  // Each frame entry holds the frame number in the top byte and its delay in the lower 24 bits.
  private void advanceFrame(int step)
  {
    // With no entries these defaults stand: the delay never runs out and the first slice is always
    // drawn.
    frameDelay = Integer.MAX_VALUE;
    frameOffset = 0;

    if (frames != null && frames.length > 0)
    {
      state += step;
      // Stepping past the last entry wraps to the first, so the animation loops.
      if (state >= frames.length || state < 0)
        state = 0;

      if (state < frames.length)
      {
        frameDelay = frames[state] & 0xffffff;
        // Example: a slice width of 16 and frame number 3 give an x offset of 48 into the strip.
        frameOffset = requestedWidth * (frames[state] >> 24);
      }
    }
    lastFrameTime = Toolkit.NOW_MILLIS;
  }

  protected final boolean paintExtra(Graphics g, int x, int y)
  {
    if (g == null)
      return true;

    if (hasFlags(16777216L))
      g.drawRegion(strip, frameOffset, 0, requestedWidth, requestedHeight, 0, x, y, Graphics.LEFT | Graphics.TOP);
    return true;
  }

  public final boolean paint(Graphics g, Widget parent, int x, int y, int tileX, int tileY, FormItem focusedItem, boolean inFocus)
  {
    // While the counter still equals the value stored at the last step, the bits are set again
    // without stepping, so several paints within one counter value step at most once.
    if (frame == Toolkit.FRAME_COUNTER)
      flags |= 0x1800000L;
    else if (Toolkit.NOW_MILLIS - lastFrameTime > frameDelay)
    {
      advanceFrame(1);
      frame = Toolkit.FRAME_COUNTER;
      flags |= 0x1800000L;
    }

    return super.paint(g, parent, x, y, tileX, tileY, focusedItem, inFocus);
  }

  private Image strip;

  private int[] frames;

  private long lastFrameTime = 0;

  private int frameDelay;

  private int frameOffset = 0;
}
