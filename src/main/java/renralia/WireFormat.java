/*
 * Tag helpers: a tag is (field << 3) | wire type, so makeTag(3, 5) = 29 and getWireType(29) = 5.
 */
package renralia;

public final class WireFormat {
  public static int getWireType(int tag) {
    return tag & 7;
  }

  public static int makeTag(int fieldNumber, int wireType) {
    return (fieldNumber << 3) | wireType;
  }
}
