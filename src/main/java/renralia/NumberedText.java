/*
 * Pairs a 64-bit number (field 1, fixed64) with a text string (field 2), and serves as the element
 * type of EntryList entries and TaskRecord items.
 */
package renralia;

import java.io.IOException;

public final class NumberedText implements ProtoMessage {
  private String text;
  private long number;

  public final String getText() {
    return text;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeFixed64(1, number);
    out.writeString(2, text);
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
        // 9 = 1 << 3 | 1 is field 1 in the 64-bit fixed encoding.
        case 9:
          {
            number = cis.readFixed64();
            break;
          }
        case 18:
          {
            text = cis.readString();
            break;
          }
      }
    }
  }
}
