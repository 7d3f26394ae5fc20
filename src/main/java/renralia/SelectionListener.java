package renralia;

public interface SelectionListener
{
    /**
     * Called with the list's source, index and item when selection changes.
     */
    void onSelect(Object p0, int p1, Object p2);
}
