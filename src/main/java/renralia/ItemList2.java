package renralia;

/**
 * Holds a count alongside the array, so the array may contain more slots than are in use.
 */
final class ItemList2
{
    Record[] entries;
    int count;
}
