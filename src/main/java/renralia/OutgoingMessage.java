package renralia;

import java.io.IOException;

/**
 * Recipient, messageClass and seq are always written; text, alias, image and size only when their
 * presence flags are set.
 */
public final class OutgoingMessage implements ProtoMessage {
  /**
   * recipient, messageClass and seq have no presence flag. writeTo passes them every time, so a
   * zero or empty value goes out the same way as one that was never set.
   */
  private byte[] recipient;
  private int messageClass;
  private int seq;
  private String text;
  private String alias;
  private byte[] image;
  private long size;
  private boolean hasText;
  private boolean hasAlias;
  private boolean hasImage;
  private boolean hasSize;

  public final void setRecipient(byte[] recipient) {
    this.recipient = recipient;
  }

  public final void setMessageClass(int messageClass) {
    this.messageClass = messageClass;
  }

  public final void setSeq(int seq) {
    this.seq = seq;
  }

  /**
   * Marks field 5 present so the text is sent even if empty.
   */
  public final void setText(String text) {
    this.text = text;
    hasText = true;
  }

  /**
   * Fields go out in number order 1, 2, 3, 5, 6, 7, 8. Field 4 is never written.
   */
  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeBytes(1, recipient);
    out.writeVarintField(2, messageClass);
    out.writeVarintField(3, seq);
    if (hasText) {
      out.writeString(5, text);
    }
    if (hasAlias) {
      out.writeString(6, alias);
    }
    if (hasImage) {
      out.writeBytes(7, image);
    }
    // Size is field 8 encoded as fixed64.
    if (hasSize) {
      out.writeFixed64(8, size);
    }
  }

  /**
   * Only text has a setter; alias, image and size are set only by decoding, so they are re-encoded
   * only if they were received.
   */
  public final void mergeFrom(CodedInputStream cis) throws IOException {
    // Each tag is the field number times 8 plus the wire type. For example, 10 is field 1
    // length-delimited, 16 and 24 are fields 2 and 3 as varints, and 42, 50 and 58 are fields 5 to
    // 7 length-delimited.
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
            // A repeated field 1 replaces the earlier value instead of adding to it.
            recipient = cis.readBytes();
            break;
          }
        case 16:
          {
            messageClass = cis.readVarint32();
            break;
          }
        case 24:
          {
            seq = cis.readVarint32();
            break;
          }
        // Tag 65 is field 8 with wire type 1 (fixed64).
        case 65:
          {
            size = cis.readFixed64();
            hasSize = true;
            break;
          }
        case 42:
          {
            text = cis.readString();
            hasText = true;
            break;
          }
        case 50:
          {
            alias = cis.readString();
            hasAlias = true;
            break;
          }
        case 58:
          {
            image = cis.readBytes();
            hasImage = true;
            break;
          }
      }
    }
  }
}
