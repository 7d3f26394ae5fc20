/*
 * Value object for one notify-list entry. Callers fill it with setUid and setFlags before
 * EntryBatch writes it, and mergeFrom fills it when a batch is decoded.
 */
package renralia;

import java.io.IOException;

/**
 * Notify-list entry: the user id bytes in field 1 and its flags as a varint in field 2.
 */
public final class NotifyEntry implements ProtoMessage {
  private byte[] uid;
  private int flags;

  public final void setUid(byte[] uid) {
    this.uid = uid;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeBytes(1, uid);
    out.writeVarintField(2, flags);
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
            uid = cis.readBytes();
            break;
          }
        // 16 = 2 << 3 | 0 is field 2 as a varint, the encoding writeVarintField produces.
        case 16:
          {
            flags = cis.readVarint32();
            break;
          }
      }
    }
  }
}
