/*
 * Builds and parses a batch of notify entries. Callers set the index and append NotifyEntry
 * objects, writeTo emits them in insertion order, and mergeFrom appends decoded entries to the
 * same list.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Index in field 1 and a repeated field 2 of nested NotifyEntry messages.
 */
public final class EntryBatch implements ProtoMessage {
  private int index;
  /**
   * Elements are added only through addEntry, so every element is a NotifyEntry, which the cast in
   * writeTo relies on.
   */
  private Vector entries = new Vector();

  public final void setIndex(int index) {
    this.index = index;
  }

  public final void addEntry(NotifyEntry entry) {
    entries.addElement(entry);
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(1, index);
    for (int i = 0; i < entries.size(); i++) {
      out.writeMessage(2, (NotifyEntry) entries.elementAt(i));
    }
  }

  public final void mergeFrom(CodedInputStream cis) throws IOException {
    int tag;
    // Decoding appends and never clears, so merging into a batch that already has entries keeps
    // the earlier ones.
    while ((tag = cis.readVarint32OrZero()) != 0) {
      switch (tag) {
        default:
          {
            cis.skipField(tag);
            break;
          }
        case 8:
          {
            index = cis.readVarint32();
            break;
          }
        // Each field-2 occurrence decodes into a fresh NotifyEntry appended to the list.
        case 18:
          {
            final NotifyEntry entry = new NotifyEntry();
            cis.readMessage(entry);
            addEntry(entry);
            break;
          }
      }
    }
  }
}
