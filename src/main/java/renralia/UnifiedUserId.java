/*
 * Identifies a user either by a positive numeric uin (type 0) or by a login string (type 1), and
 * converts between that form and a byte layout. The layout is a type byte, then a one-byte length,
 * then the UTF-8 payload, where a uin is written as decimal text. Instances are built from a uin,
 * a login or bytes, and every field is final. encodedLength holds the layout size, so a buffer can
 * be sized before writeTo.
 */
package renralia;

public final class UnifiedUserId {
  private final byte type;
  private final int uin;
  private final String login;
  private final int encodedLength;

  public UnifiedUserId(int uin) {
    if (uin <= 0) {
      throw new IllegalArgumentException("Uin must be greater than 0");
    }
    this.type = 0;
    this.uin = uin;
    this.login = null;
    // For uin 12345 the payload is five digits, so encodedLength is 5 + 2 = 7.
    encodedLength = String.valueOf(uin).length() + 2;
  }

  public UnifiedUserId(String str) {
    this.type = 1;
    this.uin = 0;
    this.login = str;
    // Two header bytes plus the UTF-8 byte count, as writeTo writes it.
    encodedLength = ByteCodec.encode(str, "UTF-8").length + 2;
  }

  public UnifiedUserId(byte[] data) {
    this(data, 0);
  }

  // Layout: type byte, length byte, then the UTF-8 payload (uin as decimal text or login)
  public UnifiedUserId(byte[] src, int offset) {
    int pos = offset;
    this.type = src[pos++];
    final byte len = ByteCodec.readByte(src, pos);
    ++pos;
    final String str = ByteCodec.readString(src, pos, len, "UTF-8");
    // A type 0 payload is parsed as decimal, and Integer.parseInt throws NumberFormatException if
    // it is not an integer. Any other type byte keeps the text as the login and leaves uin at 0.
    if (type == 0) {
      uin = Integer.parseInt(str);
      login = null;
    } else {
      uin = 0;
      login = str;
    }
    encodedLength = len + 2;
  }

  public final byte[] toBytes() {
    switch (type) {
      case 0:
        {
          return encodeUin(uin);
        }
      default:
        {
          // Every type other than 0 is written back with type byte 1.
          final byte[] encoded = ByteCodec.encode(login, "UTF-8");
          final byte[] buffer = new byte[2 + encoded.length];
          buffer[0] = 1;
          buffer[1] = (byte) encoded.length;
          System.arraycopy(encoded, 0, buffer, 2, encoded.length);
          return buffer;
        }
    }
  }

  public final int getUin() {
    return uin;
  }

  public final String getLogin() {
    return login;
  }

  public final byte getType() {
    return type;
  }

  /**
   * Users match only when the types are equal and the uin (type 0) or login (type 1) is equal. Any
   * other type never matches.
   */
  public final boolean isSameUser(final UnifiedUserId uid) {
    if (type != uid.type) {
      return false;
    }
    switch (type) {
      case 0:
        {
          return uin == uid.uin;
        }
      case 1:
        {
          return login.equals(uid.login);
        }
      default:
        {
          return false;
        }
    }
  }

  final int getEncodedLength() {
    return encodedLength;
  }

  final int writeTo(final byte[] dst, int offset) {
    // Writes the same layout as toBytes, but into dst at offset. pos advances by whatever
    // ByteCodec.writeByte returns. The result is the payload length plus two, which agrees with
    // getEncodedLength for the same text.
    final String payload = type == 0 ? String.valueOf(uin) : login;
    final byte[] buffer = ByteCodec.encode(payload, "UTF-8");
    int pos = offset;
    pos += ByteCodec.writeByte(dst, pos, type);
    pos += ByteCodec.writeByte(dst, pos, buffer.length);
    System.arraycopy(buffer, 0, dst, pos, buffer.length);
    return buffer.length + 2;
  }

  /**
   * Example: uin 42 gives the bytes 0, 2, then the UTF-8 characters '4' and '2'.
   */
  static byte[] encodeUin(int uin) {
    final byte[] encoded = ByteCodec.encode(String.valueOf(uin), "UTF-8");
    final byte[] buffer = new byte[2 + encoded.length];
    buffer[0] = 0;
    buffer[1] = (byte) encoded.length;
    System.arraycopy(encoded, 0, buffer, 2, encoded.length);
    return buffer;
  }

  public final String toString() {
    final StringBuffer buffer = new StringBuffer();
    buffer
        .append("UnifiedUserId [type=")
        .append(type)
        .append(", uin=")
        .append(uin)
        .append(", login=")
        .append(login)
        .append("]");
    return buffer.toString();
  }
}
