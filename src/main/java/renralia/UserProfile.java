/*
 * Profile-style record that callers build through setters and that mergeFrom can also fill from
 * the wire. Setters cover title, icon data, hash and type, width, height, label, depth, tag,
 * summary and flags. Blob, thumbnail, rank, level, count, score, total, limit, footer, items,
 * caption, priority, note and weight are assigned only by mergeFrom. writeTo always writes fields
 * 1, 2 and 5 to 8, writes field 20 once per item, and writes each other field only when its
 * presence flag is set.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class UserProfile implements ProtoMessage {
  private String title;
  private byte[] iconData;
  private byte[] iconHash;
  private int iconType;
  private boolean hasIconHash;
  private boolean hasIconType;
  private int width;
  private int height;
  private String label;
  private int depth;
  private String tag;
  private boolean hasTag;
  private byte[] blob;
  private byte[] thumbnail;
  private int rank;
  private int level;
  private int count;
  private int score;
  private int total;
  private int limit;
  private String summary;
  private String footer;
  /**
   * Repeated field 20 of plain strings (tag 162 = 20 << 3 | 2), appended by mergeFrom and written
   * one entry per element.
   */
  private Vector items = new Vector();
  private int flags;
  private String caption;
  private int priority;
  private String note;
  private int weight;
  private boolean hasBlob;
  private boolean hasThumbnail;
  private boolean hasRank;
  private boolean hasLevel;
  private boolean hasCount;
  private boolean hasScore;
  private boolean hasTotal;
  private boolean hasLimit;
  /**
   * flag2 through flag6 are the presence flags of summary, footer, caption, note and weight, which
   * are fields 18, 19, 22, 24 and 25.
   */
  private boolean flag2;
  private boolean flag3;
  private boolean hasFlags;
  private boolean flag4;
  private boolean hasPriority;
  private boolean flag5;
  private boolean flag6;

  public final void setTitle(String title) {
    this.title = title;
  }

  public final void setIconData(byte[] iconData) {
    this.iconData = iconData;
  }

  public final void setIconHash(byte[] iconHash) {
    this.iconHash = iconHash;
    hasIconHash = true;
  }

  // The argument is ignored; the icon type is always stored as 4.
  public final void setIconType(int iconType) {
    this.iconType = 4;
    hasIconType = true;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setDepth(int depth) {
    this.depth = depth;
  }

  public final void setTag(String tag) {
    this.tag = tag;
    hasTag = true;
  }

  /**
   * Marks field 18 present through flag2, so writeTo will include the summary.
   */
  public final void setSummary(String summary) {
    this.summary = summary;
    flag2 = true;
  }

  public final void setFlags(int flags) {
    this.flags = flags;
    hasFlags = true;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Fields 1 and 2 have no presence flag. writeString and writeBytes get the current values even
    // if no setter or decode ran, so title and iconData may be null here.
    out.writeString(1, title);
    out.writeBytes(2, iconData);
    if (hasIconHash) {
      out.writeBytes(3, iconHash);
    }
    if (hasIconType) {
      out.writeVarintField(4, iconType);
    }
    // Width, height and depth are fixed32 and label is a string. All four are written even when
    // unset, with width and height as 0.
    out.writeFixed32(5, width);
    out.writeFixed32(6, height);
    out.writeString(7, label);
    out.writeFixed32(8, depth);
    if (hasTag) {
      out.writeString(9, tag);
    }
    if (hasBlob) {
      out.writeBytes(10, blob);
    }
    if (hasThumbnail) {
      out.writeBytes(11, thumbnail);
    }
    if (hasRank) {
      out.writeVarintField(12, rank);
    }
    if (hasLevel) {
      out.writeVarintField(13, level);
    }
    if (hasCount) {
      out.writeFixed32(14, count);
    }
    if (hasScore) {
      out.writeVarintField(15, score);
    }
    if (hasTotal) {
      out.writeFixed32(16, total);
    }
    if (hasLimit) {
      out.writeVarintField(17, limit);
    }
    if (flag2) {
      out.writeString(18, summary);
    }
    if (flag3) {
      out.writeString(19, footer);
    }
    // Each item becomes its own field 20 entry in list order, after summary and footer.
    for (int i = 0; i < items.size(); i++) {
      out.writeString(20, (String) items.elementAt(i));
    }
    if (hasFlags) {
      out.writeVarintField(21, flags);
    }
    if (flag4) {
      out.writeString(22, caption);
    }
    if (hasPriority) {
      out.writeVarintField(23, priority);
    }
    if (flag5) {
      out.writeString(24, note);
    }
    if (flag6) {
      out.writeVarintField(25, weight);
    }
  }

  public final void mergeFrom(CodedInputStream cis) throws IOException {
    int tag;
    while ((tag = cis.readVarint32OrZero()) != 0) {
      // Tags from field 16 upward exceed 127, for example 133 = 16 << 3 | 5, and are still matched
      // as one int value.
      switch (tag) {
        default:
          {
            cis.skipField(tag);
            break;
          }
        case 10:
          {
            title = cis.readString();
            break;
          }
        case 18:
          {
            iconData = cis.readBytes();
            break;
          }
        case 26:
          {
            iconHash = cis.readBytes();
            hasIconHash = true;
            break;
          }
        // 32 = 4 << 3 | 0. Decoding stores the received icon type as it arrives, unlike
        // setIconType.
        case 32:
          {
            iconType = cis.readVarint32();
            hasIconType = true;
            break;
          }
        case 45:
          {
            width = cis.readFixed32();
            break;
          }
        case 53:
          {
            height = cis.readFixed32();
            break;
          }
        case 58:
          {
            label = cis.readString();
            break;
          }
        case 69:
          {
            depth = cis.readFixed32();
            break;
          }
        // this.tag is needed because the loop variable tag shadows the field.
        case 74:
          {
            this.tag = cis.readString();
            hasTag = true;
            break;
          }
        case 82:
          {
            blob = cis.readBytes();
            hasBlob = true;
            break;
          }
        case 90:
          {
            thumbnail = cis.readBytes();
            hasThumbnail = true;
            break;
          }
        case 96:
          {
            rank = cis.readVarint32();
            hasRank = true;
            break;
          }
        case 104:
          {
            level = cis.readVarint32();
            hasLevel = true;
            break;
          }
        // 117 = 14 << 3 | 5 and 133 = 16 << 3 | 5 make count and total fixed32, while rank, level,
        // score and limit are varints.
        case 117:
          {
            count = cis.readFixed32();
            hasCount = true;
            break;
          }
        case 120:
          {
            score = cis.readVarint32();
            hasScore = true;
            break;
          }
        case 133:
          {
            total = cis.readFixed32();
            hasTotal = true;
            break;
          }
        case 136:
          {
            limit = cis.readVarint32();
            hasLimit = true;
            break;
          }
        case 146:
          {
            summary = cis.readString();
            flag2 = true;
            break;
          }
        case 154:
          {
            footer = cis.readString();
            flag3 = true;
            break;
          }
        // Each tag 162 appends one string, and earlier items stay because the list is never
        // cleared.
        case 162:
          {
            items.addElement(cis.readString());
            break;
          }
        case 168:
          {
            flags = cis.readVarint32();
            hasFlags = true;
            break;
          }
        case 178:
          {
            caption = cis.readString();
            flag4 = true;
            break;
          }
        case 184:
          {
            priority = cis.readVarint32();
            hasPriority = true;
            break;
          }
        case 194:
          {
            note = cis.readString();
            flag5 = true;
            break;
          }
        // 200 = 25 << 3 | 0 is the highest field. Weight is a varint, and flag6 guards it on
        // output.
        case 200:
          {
            weight = cis.readVarint32();
            flag6 = true;
            break;
          }
      }
    }
  }
}
