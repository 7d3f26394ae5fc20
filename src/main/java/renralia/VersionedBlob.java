package renralia;

import java.io.IOException;

/**
 * Data, version and revision are always written; name, alias, image and size only when their
 * presence flags are set.
 */
public final class VersionedBlob implements ProtoMessage {
  private byte[] data;
  private int version;
  private int revision;
  private String name;
  private String alias;
  private byte[] image;
  private long size;
  private boolean hasName;
  private boolean flag;
  private boolean flag2;
  private boolean flag3;

  public final void setData(byte[] data) {
    this.data = data;
  }

  public final void setVersion(int version) {
    this.version = version;
  }

  public final void setRevision(int revision) {
    this.revision = revision;
  }

  /**
   * Marks field 5 present so the name is sent even if empty.
   */
  public final void setName(String name) {
    this.name = name;
    hasName = true;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeBytes(1, data);
    out.writeVarintField(2, version);
    out.writeVarintField(3, revision);
    if (hasName) {
      out.writeString(5, name);
    }
    if (flag) {
      out.writeString(6, alias);
    }
    if (flag2) {
      out.writeBytes(7, image);
    }
    // Size is field 8 encoded as fixed64.
    if (flag3) {
      out.writeFixed64(8, size);
    }
  }

  /**
   * Only name has a setter; alias, image and size are set only by decoding, so they are re-encoded
   * only if they were received.
   */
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
            data = cis.readBytes();
            break;
          }
        case 16:
          {
            version = cis.readVarint32();
            break;
          }
        case 24:
          {
            revision = cis.readVarint32();
            break;
          }
        // Tag 65 is field 8 with wire type 1 (fixed64).
        case 65:
          {
            size = cis.readFixed64();
            flag3 = true;
            break;
          }
        case 42:
          {
            name = cis.readString();
            hasName = true;
            break;
          }
        case 50:
          {
            alias = cis.readString();
            flag = true;
            break;
          }
        case 58:
          {
            image = cis.readBytes();
            flag2 = true;
            break;
          }
      }
    }
  }
}
