/*
 * Acknowledgement that callers build through setKind, setSeq and optionally setFlag, then encode
 * with writeTo. mergeFrom reads the same three fields back.
 */
package renralia;

import java.io.IOException;

/**
 * Field 3 is optional; hasFlag records whether it was set so false is still written when set
 * explicitly.
 */
public final class ReceivedAck implements ProtoMessage {
  private int kind;
  private int seq;
  private boolean flagValue;
  private boolean hasFlag;

  public final void setKind(int kind) {
    this.kind = kind;
  }

  public final void setSeq(int seq) {
    this.seq = seq;
  }

  public final void setFlag(boolean flagValue) {
    this.flagValue = flagValue;
    hasFlag = true;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Kind and seq have no presence flag, so zero values are still written as varints.
    out.writeVarintField(1, kind);
    out.writeVarintField(2, seq);
    if (hasFlag) {
      out.writeBool(3, flagValue);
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
            seq = cis.readVarint32();
            break;
          }
        // 24 = 3 << 3 | 0, so the boolean travels as a varint. Decoding it also sets hasFlag,
        // which makes a decoded false survive re-encoding.
        case 24:
          {
            flagValue = cis.readBool();
            hasFlag = true;
            break;
          }
      }
    }
  }
}
