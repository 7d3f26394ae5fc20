package renralia;

public interface SelectionListener
{
    /**
     * Called with the list, the type of the chosen entry and the entry itself.
     */
    void onSelect(Object source, int type, Object item);
}
