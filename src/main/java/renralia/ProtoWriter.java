/*
 * Encodes fields in the protocol buffers wire format onto an output stream. Every write emits a
 * tag varint from the field number and wire type, then the payload: varints for type 0, 4 or 8
 * little-endian bytes for types 5 and 1, and a length-prefixed byte run for type 2. Nested
 * messages are first written through a second writer into a reusable in-memory buffer, so their
 * length is known before their bytes are copied out.
 */
package renralia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ProtoWriter
{
  public ProtoWriter(OutputStream out)
  {
    this.out = out;
  }

  /**
   * Seven bits go out per byte, low bits first, with the high bit set on every byte but the last;
   * 300 becomes 0xAC 0x02. The unsigned shift makes a negative value take ten bytes.
   */
  public final void writeVarint64(int field, long value) throws IOException
  {
    writeTag(field, 0);

    long v;
    while (true)
    {
      if ((v = value & 0xffffffffffffff80L) == 0)
      {
        // The value is below 128 here, so the single byte has no continuation bit.
        out.write((int) value);
        break;
      }

      out.write((int) value & 0x7F | 0x80);
      value = v >>> 7;
    }
  }

  /**
   * Uses the 32-bit loop, so a negative int is written in five bytes.
   */
  public final void writeVarintField(int field, int value) throws IOException
  {
    writeTag(field, 0);
    writeVarint32(value);
  }

  /**
   * Example: 0x01020304 is written as 04 03 02 01; the unsigned shift leaves just the top byte, so
   * that write needs no mask.
   */
  public final void writeFixed32(int field, int value) throws IOException
  {
    writeTag(field, 5);
    out.write(value & 0xff);
    out.write(value >> 8 & 0xff);
    out.write(value >> 16 & 0xff);
    out.write(value >>> 24);
  }

  public final void writeFixed64(int field, long value) throws IOException
  {
    writeTag(field, 1);
    out.write((int) value & 0xff);
    out.write((int) (value >> 8) & 0xff);
    out.write((int) (value >> 16) & 0xff);
    out.write((int) (value >> 24) & 0xff);
    out.write((int) (value >> 32) & 0xff);
    out.write((int) (value >> 40) & 0xff);
    out.write((int) (value >> 48) & 0xff);
    out.write((int) (value >> 56) & 0xff);
  }

  public final void writeBool(int field, boolean value) throws IOException
  {
    writeTag(field, 0);
    // A boolean is a one-byte varint, 0 or 1.
    out.write(value ? 1 : 0);
  }

  public final void writeString(int field, String value) throws IOException
  {
    // A null string writes nothing, not even the tag, so the field is left out.
    if (value == null)
      return;

    writeTag(field, 2);
    byte[] bytes = value.getBytes("UTF-8");

    // The prefix counts UTF-8 bytes, not chars, so a two-byte character such as é adds 2.
    writeVarint32(bytes.length);
    out.write(bytes);
  }

  public final void writeBytes(int field, byte[] bytes) throws IOException
  {
    if (bytes == null)
      return;

    writeTag(field, 2);

    writeVarint32(bytes.length);
    out.write(bytes);
  }

  public final void writeMessage(int field, ProtoMessage message) throws IOException
  {
    if (message == null)
      return;

    // The buffer and its writer are made on first use and reused by later calls; a nested writer
    // makes its own buffer when its messages contain messages.
    if (wrapperStream == null)
    {
      wrapperStream = new ByteArrayOutputStream();
      wrapper = new ProtoWriter(wrapperStream);
    }

    message.writeTo(wrapper);
    writeBytes(field, wrapperStream.toByteArray());
    // Emptying the buffer keeps the next message from being prefixed by this one; if writeTo
    // throws, this step is not reached and the partial bytes stay.
    wrapperStream.reset();
  }

  private void writeTag(int fieldNumber, int wireType) throws IOException
  {
    writeVarint32(WireFormat.makeTag(fieldNumber, wireType));
  }

  /**
   * Same encoding as writeVarint64 for 32 bits: 150 becomes 0x96 0x01 and a negative value takes
   * five bytes.
   */
  private void writeVarint32(int value) throws IOException
  {
    int v;
    while (true)
    {
      if ((v = value & 0xffffff80) == 0)
      {
        out.write(value);
        break;
      }

      out.write(value & 0x7F | 0x80);
      value = v >>> 7;
    }
  }

  private OutputStream out;

  private ProtoWriter wrapper;

  private ByteArrayOutputStream wrapperStream;
}
