/*
 * Decoded task record with id, code and level, optional title, subtitle and image, start, end and
 * deadline stamps, and a repeated list of NumberedText items. mergeFrom is the only code that
 * assigns these fields. writeTo always re-encodes id, code, level and end, and writes the other
 * fields only when decoding set their presence flags.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class TaskRecord implements ProtoMessage {
  private int id;
  private int code;
  private int level;
  private String title;
  private String subtitle;
  private byte[] image;
  private long start;
  private long end;
  private long deadline;
  /**
   * Items are only appended by mergeFrom, one per tag 98, and never cleared.
   */
  private Vector items = new Vector();
  private boolean hasTitle;
  private boolean hasSubtitle;
  private boolean hasImage;
  private boolean hasStart;
  private boolean hasDeadline;

  public final int getId() {
    return id;
  }

  public final int getCode() {
    return code;
  }

  public final int getLevel() {
    return level;
  }

  public final String getTitle() {
    return title;
  }

  public final long getStart() {
    return start;
  }

  public final long getEnd() {
    return end;
  }

  public final long getDeadline() {
    return deadline;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Output starts at field 2. mergeFrom has no case for fields 1 or 8, so those go to skipField
    // on input.
    out.writeVarintField(2, id);
    out.writeVarintField(3, code);
    out.writeFixed32(4, level);
    if (hasTitle) {
      out.writeString(5, title);
    }
    if (hasSubtitle) {
      out.writeString(6, subtitle);
    }
    if (hasImage) {
      out.writeBytes(7, image);
    }
    if (hasStart) {
      out.writeFixed64(9, start);
    }
    // end has no presence flag, so field 10 is written even when no tag 81 was decoded.
    out.writeFixed64(10, end);
    if (hasDeadline) {
      out.writeFixed64(11, deadline);
    }
    for (int i = 0; i < items.size(); i++) {
      out.writeMessage(12, (NumberedText) items.elementAt(i));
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
        case 16:
          {
            id = cis.readVarint32();
            break;
          }
        case 24:
          {
            code = cis.readVarint32();
            break;
          }
        // 37 = 4 << 3 | 5 makes level a fixed32, while id and code (tags 16 and 24) are varints.
        case 37:
          {
            level = cis.readFixed32();
            break;
          }
        case 42:
          {
            title = cis.readString();
            hasTitle = true;
            break;
          }
        case 50:
          {
            subtitle = cis.readString();
            hasSubtitle = true;
            break;
          }
        case 58:
          {
            image = cis.readBytes();
            hasImage = true;
            break;
          }
        case 73:
          {
            start = cis.readFixed64();
            hasStart = true;
            break;
          }
        case 81:
          {
            end = cis.readFixed64();
            break;
          }
        case 89:
          {
            deadline = cis.readFixed64();
            hasDeadline = true;
            break;
          }
        // 98 = 12 << 3 | 2 is a length-delimited NumberedText, and each occurrence adds one item
        // in arrival order.
        case 98:
          {
            final NumberedText entry = new NumberedText();
            cis.readMessage(entry);
            items.addElement(entry);
            break;
          }
      }
    }
  }
}
