package renralia;

import java.io.IOException;

/**
 * Message with a single string in field 1.
 */
public final class TextMessage implements ResponseHandler {
  private String text;

  public final String getText() {
    return text;
  }

  public final void handleEvent(ProtoWriter out) throws IOException {
    out.writeString(1, text);
  }

  /**
   * Tag 10 is field 1 length-delimited; anything else is skipped.
   */
  public final void handleError(CodedInputStream cis) throws IOException {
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
