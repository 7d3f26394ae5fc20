/*
 * Message a caller builds for a conference: setMessageClass, setSeq, setText and setConferenceId
 * fill it and writeTo encodes it. mergeFrom reads the same layout, including note and data, which
 * have no setter here.
 */
package renralia;

import java.io.IOException;

/**
 * Text, note and data are written only when their presence flags are set; messageClass, seq and
 * conferenceId are always written.
 */
public final class OutgoingConferenceMessage implements ProtoMessage {
  private int messageClass;
  private int seq;
  private long conferenceId;
  private byte[] data;
  private String text;
  private boolean hasText;
  private String note;
  private boolean hasNote;
  private boolean hasData;

  public final void setMessageClass(int messageClass) {
    this.messageClass = messageClass;
  }

  public final void setSeq(int seq) {
    this.seq = seq;
  }

  /**
   * Any call, even with null, marks the text present, so from then on writeTo passes it to
   * writeString as field 5.
   */
  public final void setText(String text) {
    this.text = text;
    hasText = true;
  }

  public final void setConferenceId(long conferenceId) {
    this.conferenceId = conferenceId;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Output uses fields 2, 3, 5, 6, 7 and 10. conferenceId goes last as field 10 and is written
    // even when zero.
    out.writeVarintField(2, messageClass);
    out.writeVarintField(3, seq);
    if (hasText) {
      out.writeString(5, text);
    }
    if (hasNote) {
      out.writeString(6, note);
    }
    if (hasData) {
      out.writeBytes(7, data);
    }
    out.writeFixed64(10, conferenceId);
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
            messageClass = cis.readVarint32();
            break;
          }
        case 24:
          {
            seq = cis.readVarint32();
            break;
          }
        case 42:
          {
            text = cis.readString();
            hasText = true;
            break;
          }
        // 81 = 10 << 3 | 1 is the fixed64 conference id. The order of the cases does not affect
        // which tag matches.
        case 81:
          {
            conferenceId = cis.readFixed64();
            break;
          }
        case 50:
          {
            note = cis.readString();
            hasNote = true;
            break;
          }
        case 58:
          {
            data = cis.readBytes();
            hasData = true;
            break;
          }
      }
    }
  }
}
