/*
 * Holds a conference change record decoded from the protobuf wire format and re-encodes it. Fields
 * are assigned only in mergeFrom, so an instance is filled from a CodedInputStream first and then
 * read through the getters or written with writeTo.
 */
package renralia;

import java.io.IOException;

/**
 * Only seq has a presence flag; every other field is always written, with zero or unset values
 * included.
 */
public final class ConferenceChange implements ProtoMessage {
  private long beginTime;
  private long conferenceId;
  private long updateTime;
  private byte[] member;
  private byte[] iv;
  private int change;
  private int rounds;
  private int blockSize;
  private int padding;
  private int seq;
  private boolean hasSeq;

  public final long getConferenceId() {
    return conferenceId;
  }

  public final byte[] getMember() {
    return member;
  }

  public final int getChange() {
    return change;
  }

  public final int getSeq() {
    return seq;
  }

  public final void writeTo(ProtoWriter out) throws IOException {
    // Fields 9 to 11 are written before fields 1 to 7. Decoders that match on the full tag, like
    // mergeFrom below, accept them in any order.
    out.writeFixed64(9, beginTime);
    out.writeFixed64(10, conferenceId);
    out.writeFixed64(11, updateTime);
    out.writeBytes(1, member);
    out.writeBytes(2, iv);
    // Change, rounds and blockSize are fixed32, while padding and seq are varints.
    out.writeFixed32(3, change);
    out.writeFixed32(4, rounds);
    out.writeFixed32(5, blockSize);
    out.writeVarintField(6, padding);
    // hasSeq is set only in mergeFrom, so seq is re-encoded only when the decoded input carried
    // field 7.
    if (hasSeq) {
      out.writeVarintField(7, seq);
    }
  }

  public final void mergeFrom(CodedInputStream cis) throws IOException {
    int tag;
    // Each tag is (field << 3) | wire type, and the loop ends when readVarint32OrZero returns 0. A
    // field seen twice keeps its last value.
    while ((tag = cis.readVarint32OrZero()) != 0) {
      switch (tag) {
        default:
          {
            cis.skipField(tag);
            break;
          }
        case 10:
          {
            member = cis.readBytes();
            break;
          }
        case 18:
          {
            iv = cis.readBytes();
            break;
          }
        // 29 = 3 << 3 | 5 is field 3 with wire type 5, the 32-bit fixed encoding that writeFixed32
        // produces.
        case 29:
          {
            change = cis.readFixed32();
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
            seq = cis.readVarint32();
            hasSeq = true;
            break;
          }
        // 73 = 9 << 3 | 1 is field 9 with wire type 1, a 64-bit fixed value.
        case 73:
          {
            beginTime = cis.readFixed64();
            break;
          }
        case 81:
          {
            conferenceId = cis.readFixed64();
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
