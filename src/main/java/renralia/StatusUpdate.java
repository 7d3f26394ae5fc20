package renralia;

import java.io.IOException;

/**
 * Text, note and data are written only when their presence flags are set; kind, code and stamp are
 * always written.
 */
public final class StatusUpdate implements ProtoMessage {
  private int kind;
  private int code;
  private long stamp;
  private byte[] data;
  private String text;
  private boolean flag;
  private String note;
  private boolean flag2;
  private boolean flag3;

  public final void setKind(int kind) {
    this.kind = kind;
  }

  public final void setCode(int code) {
    this.code = code;
  }

  /**
   * Setting text marks field 5 present, so even an empty text is sent.
   */
  public final void setText(String text) {
    this.text = text;
    flag = true;
  }

  public final void setStamp(long stamp) {
    this.stamp = stamp;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(2, kind);
    out.writeVarintField(3, code);
    if (flag) {
      out.writeString(5, text);
    }
    if (flag2) {
      out.writeString(6, note);
    }
    if (flag3) {
      out.writeBytes(7, data);
    }
    // Stamp goes last as field 10, after the optional fields.
    out.writeFixed64(10, stamp);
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
            kind = cis.readVarint32();
            break;
          }
        case 24:
          {
            code = cis.readVarint32();
            break;
          }
        case 42:
          {
            text = cis.readString();
            flag = true;
            break;
          }
        // Tag 81 is field 10 as fixed64; the order of cases does not affect matching.
        case 81:
          {
            stamp = cis.readFixed64();
            break;
          }
        // Tags 50 and 58 are fields 6 and 7, both length-delimited.
        case 50:
          {
            note = cis.readString();
            flag2 = true;
            break;
          }
        case 58:
          {
            data = cis.readBytes();
            flag3 = true;
            break;
          }
      }
    }
  }
}
