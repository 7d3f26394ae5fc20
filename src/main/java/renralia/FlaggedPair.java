package renralia;

import java.io.IOException;

/**
 * Field 3 is optional; flag records whether it was set so false is still written when set
 * explicitly.
 */
public final class FlaggedPair implements ProtoMessage {
  private int major;
  private int minor;
  private boolean flagValue;
  private boolean flag;

  public final void setMajor(int major) {
    this.major = major;
  }

  public final void setMinor(int minor) {
    this.minor = minor;
  }

  /**
   * Marks the flag present, so the bool is written even when false.
   */
  public final void setFlag(boolean flagValue) {
    this.flagValue = flagValue;
    flag = true;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(1, major);
    out.writeVarintField(2, minor);
    if (flag) {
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
        // Tags 8, 16 and 24 are fields 1, 2 and 3 with wire type 0 (varint).
        case 8:
          {
            major = cis.readVarint32();
            break;
          }
        case 16:
          {
            minor = cis.readVarint32();
            break;
          }
        case 24:
          {
            flagValue = cis.readBool();
            flag = true;
            break;
          }
      }
    }
  }
}
