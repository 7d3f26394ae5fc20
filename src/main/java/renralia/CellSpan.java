/*
 * One wrapped row of a message: its wrapper index, first item, item count, and the characters
 * skipped or kept in split text items, each narrowed to short.
 */
package renralia;

final class CellSpan
{
  public CellSpan(WrappedListView view, int index, int start, int length, int offset, int tail)
  {
    this.index = (short) index;
    this.start = (short) start;
    this.length = (short) length;
    this.offset = (short) offset;
    this.tail = (short) tail;
  }

  public final short index;

  public final short start;

  public final short length;

  public final short offset;

  public final short tail;
}
