/*
 * Single-string message: mergeFrom reads field 1 (tag 10, length-delimited) into text, and writeTo
 * always writes it back as field 1. The text stays null until tag 10 has been decoded.
 */
package renralia;

import java.io.IOException;

public final class TextMessage implements ProtoMessage {
  private String text;

  public final String getText() {
    return text;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeString(1, text);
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
            text = cis.readString();
            break;
          }
      }
    }
  }
}
