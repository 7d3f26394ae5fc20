/*
 * Decoded list result with kind, status, an optional token, two optional timestamps, an optional
 * extra varint and a repeated field 6 of NumberedText entries. Values arrive only through
 * mergeFrom. Kind and status are always re-encoded, while the optional fields are re-encoded only
 * when decoding set their presence flags.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class EntryList implements ProtoMessage {
  private int status;
  private int kind;
  private Vector entries = new Vector();
  private int token;
  private long firstStamp;
  private long secondStamp;
  private int extra;
  private boolean hasToken;
  private boolean hasFirstStamp;
  private boolean hasSecondStamp;
  private boolean hasExtra;

  public final int getStatus() {
    return status;
  }

  public final int size() {
    return entries.size();
  }

  /**
   * Returns the live Vector held by this object, so changes made by the caller show up in later
   * size and writeTo calls.
   */
  public final Vector getEntries() {
    return entries;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(1, kind);
    out.writeVarintField(2, status);
    if (hasToken) {
      out.writeFixed32(3, token);
    }
    if (hasFirstStamp) {
      out.writeFixed64(4, firstStamp);
    }
    if (hasSecondStamp) {
      out.writeFixed64(5, secondStamp);
    }
    // Each entry goes out as its own length-delimited field 6, in list order, between the stamps
    // and extra.
    for (int i = 0; i < entries.size(); i++) {
      out.writeMessage(6, (NumberedText) entries.elementAt(i));
    }
    if (hasExtra) {
      out.writeVarintField(7, extra);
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
        case 8:
          {
            kind = cis.readVarint32();
            break;
          }
        case 16:
          {
            status = cis.readVarint32();
            break;
          }
        // 29 = 3 << 3 | 5 makes the token a fixed32. 33 and 41 are fields 4 and 5 with wire type 1
        // (fixed64).
        case 29:
          {
            token = cis.readFixed32();
            hasToken = true;
            break;
          }
        case 33:
          {
            firstStamp = cis.readFixed64();
            hasFirstStamp = true;
            break;
          }
        case 41:
          {
            secondStamp = cis.readFixed64();
            hasSecondStamp = true;
            break;
          }
        // 50 = 6 << 3 | 2 is a length-delimited nested message, and each occurrence appends one
        // NumberedText.
        case 50:
          {
            final NumberedText entry = new NumberedText();
            cis.readMessage(entry);
            entries.addElement(entry);
            break;
          }
        case 56:
          {
            extra = cis.readVarint32();
            hasExtra = true;
            break;
          }
      }
    }
  }
}
