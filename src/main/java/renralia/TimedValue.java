/*
 * Kind and 64-bit stamp that callers set and writeTo encodes as field 1 (varint) and field 2
 * (fixed64). mergeFrom accepts the same layout through tags 8 and 17 (2 << 3 | 1), and both fields
 * are written even when zero.
 */
package renralia;

import java.io.IOException;

public final class TimedValue implements ProtoMessage {
  private int kind;
  private long stamp;

  public final void setKind(int kind) {
    this.kind = kind;
  }

  public final void setStamp(long stamp) {
    this.stamp = stamp;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(1, kind);
    out.writeFixed64(2, stamp);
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
        case 17:
          {
            stamp = cis.readFixed64();
            break;
          }
      }
    }
  }
}
