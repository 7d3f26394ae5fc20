/*
 * Holds an ItemList's first visible row and selected entry; restoreState uses them to select that
 * entry again.
 */
package renralia;

public final class ItemState
{
    protected int index;
    protected Object item;

    private ItemState(final ItemList list, final int index, final Object item) {
        this.index = index;
        this.item = item;
    }

    ItemState(final ItemList list, final int index, final Object item, final byte marker) {
        this(list, index, item);
    }
}
