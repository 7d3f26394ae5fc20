/*
 * Repeated field 1 of KeyValue messages. mergeFrom appends one KeyValue per tag 10 occurrence, and
 * writeTo writes them back in the same order.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class KeyValueMessageList implements ProtoMessage {
  private Vector contacts = new Vector();

  public final int size() {
    return contacts.size();
  }

  /**
   * Returns the live Vector. Anything added to it must be a KeyValue, because writeTo casts every
   * element.
   */
  public final Vector getContacts() {
    return contacts;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    for (int i = 0; i < contacts.size(); i++) {
      out.writeMessage(1, (KeyValue) contacts.elementAt(i));
    }
  }

  public final void mergeFrom(CodedInputStream cis) throws IOException {
    int tag;
    while ((tag = cis.readVarint32OrZero()) != 0) {
      switch (tag) {
        default:
          {
            cis.skipField(tag);
            break;
          }
        case 10:
          {
            final KeyValue entry = new KeyValue();
            cis.readMessage(entry);
            contacts.addElement(entry);
            break;
          }
      }
    }
  }
}
