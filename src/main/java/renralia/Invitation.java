/*
 * Holds one fetched invitation: its id, its display text and the sender's id.
 */
package renralia;

public final class Invitation {
    public String id;
    public String text;
    public int senderId = 0;
}
