/*
 * Pair of strings carried as field 1 (key, tag 10) and field 2 (value, tag 18), both
 * length-delimited. writeTo passes both to writeString even if they were never decoded, in which
 * case they are still null.
 */
package renralia;

import java.io.IOException;

public final class KeyValue implements ProtoMessage {
  private String key;
  private String value;

  public final String getKey() {
    return key;
  }

  public final String getValue() {
    return value;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    out.writeString(1, key);
    out.writeString(2, value);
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
            key = cis.readString();
            break;
          }
        case 18:
          {
            value = cis.readString();
            break;
          }
      }
    }
  }
}
