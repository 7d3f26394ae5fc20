package renralia;

import java.io.IOException;

/**
 * Message with bytes in field 1 and a varint offset in field 2.
 */
public final class BytesRecord implements ProtoMessage {
  private byte[] data;
  private int offset;

  public final void setData(byte[] data) {
    this.data = data;
  }

  public final void setOffset(int offset) {
    this.offset = offset;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Data is always written, even when it was never set.
    out.writeBytes(1, data);
    out.writeVarintField(2, offset);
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
        // Tag 10 is field 1 length-delimited and 16 is field 2 varint.
        case 10:
          {
            data = cis.readBytes();
            break;
          }
        case 16:
          {
            offset = cis.readVarint32();
            break;
          }
      }
    }
  }
}
