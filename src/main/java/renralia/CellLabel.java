/*
 * Holds the sender name and time text for a message's header row.
 */
package renralia;

public final class CellLabel
{
  protected CellLabel(WrappedListView view)
  {
  }

  String label;

  String timeText;
}
