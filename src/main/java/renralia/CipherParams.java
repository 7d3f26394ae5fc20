package renralia;

import java.io.IOException;

/**
 * Only version has a presence flag; every other field is always written, with zero or unset values
 * included.
 */
public final class CipherParams implements ProtoMessage {
  private long beginTime;
  private long endTime;
  private long updateTime;
  private byte[] key;
  private byte[] iv;
  private int mode;
  private int rounds;
  private int blockSize;
  private int padding;
  private int version;
  private boolean hasVersion;

  public final long getEndTime() {
    return endTime;
  }

  public final byte[] getKey() {
    return key;
  }

  public final int getMode() {
    return mode;
  }

  public final int getVersion() {
    return version;
  }

  /**
   * The timestamps, fields 9 to 11, are written before fields 1 to 7.
   */
  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeFixed64(9, beginTime);
    out.writeFixed64(10, endTime);
    out.writeFixed64(11, updateTime);
    out.writeBytes(1, key);
    out.writeBytes(2, iv);
    // Mode, rounds and blockSize are fixed32, while padding and version are varints.
    out.writeFixed32(3, mode);
    out.writeFixed32(4, rounds);
    out.writeFixed32(5, blockSize);
    out.writeVarintField(6, padding);
    if (hasVersion) {
      out.writeVarintField(7, version);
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
        case 10:
          {
            key = cis.readBytes();
            break;
          }
        case 18:
          {
            iv = cis.readBytes();
            break;
          }
        // Tags 29, 37 and 45 are fields 3, 4 and 5 as fixed32; 48 is field 6 as varint.
        case 29:
          {
            mode = cis.readFixed32();
            break;
          }
        case 37:
          {
            rounds = cis.readFixed32();
            break;
          }
        case 45:
          {
            blockSize = cis.readFixed32();
            break;
          }
        case 48:
          {
            padding = cis.readVarint32();
            break;
          }
        case 56:
          {
            version = cis.readVarint32();
            hasVersion = true;
            break;
          }
        // Tags 73, 81 and 89 are fields 9, 10 and 11 as fixed64.
        case 73:
          {
            beginTime = cis.readFixed64();
            break;
          }
        case 81:
          {
            endTime = cis.readFixed64();
            break;
          }
        case 89:
          {
            updateTime = cis.readFixed64();
            break;
          }
      }
    }
  }
}
