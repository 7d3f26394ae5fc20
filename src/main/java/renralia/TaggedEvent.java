/*
 * Read-only event record: mergeFrom fills a kind, an optional user id, an optional 64-bit stamp
 * and a label, and four getters expose them. The class has no setters, so writeTo only re-encodes
 * what was decoded.
 */
package renralia;

import java.io.IOException;

/**
 * Kind and label are always written; userId and stamp only when they were decoded.
 */
public final class TaggedEvent implements ProtoMessage {
  private int kind;
  private byte[] userId;
  private long stamp;
  private String label;
  private boolean hasUserId;
  private boolean hasStamp;

  public final int getKind() {
    return kind;
  }

  public final byte[] getUserId() {
    return userId;
  }

  public final long getStamp() {
    return stamp;
  }

  public final String getLabel() {
    return label;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeVarintField(1, kind);
    if (hasUserId) {
      out.writeBytes(2, userId);
    }
    if (hasStamp) {
      out.writeFixed64(3, stamp);
    }
    // The label goes to writeString even when no tag 34 was decoded, in which case it is still
    // null.
    out.writeString(4, label);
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
        case 18:
          {
            userId = cis.readBytes();
            hasUserId = true;
            break;
          }
        // 25 = 3 << 3 | 1 is a fixed64 stamp. getStamp returns 0 both for an absent stamp and for
        // a decoded zero, since hasStamp has no getter.
        case 25:
          {
            stamp = cis.readFixed64();
            hasStamp = true;
            break;
          }
        case 34:
          {
            label = cis.readString();
            break;
          }
      }
    }
  }
}
