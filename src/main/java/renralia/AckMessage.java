/*
 * Holds a five-field protobuf-style message and converts it to and from wire form. writeTo emits
 * the fields in field-number order through a ProtoWriter, and mergeFrom reads tags from a
 * CodedInputStream until it gets a zero tag. Only mergeFrom sets the has flags, so an object that
 * was never merged writes only fields 3, 4 and 5.
 */
package renralia;

import java.io.IOException;

/**
 * Only seq has a getter; the other fields are used for encoding and decoding only.
 */
public final class AckMessage implements ProtoMessage {
     private byte[] token;
     private boolean hasToken;
     private long expiry;
     private boolean hasExpiry;
     private int kind;
     private int seq;
     private byte[] payload;

     public final int getSeq() {
          return seq;
     }

     /**
      * Token and expiry are optional; kind, seq and payload are always written.
      */
     public final void writeTo(ProtoWriter out) throws IOException {
          if(hasToken) {
               out.writeBytes(1, token);
          }
          if(hasExpiry) {
               out.writeFixed64(2, expiry);
          }
          out.writeVarintField(3, kind);
          out.writeVarintField(4, seq);
          out.writeBytes(5, payload);
     }

     /**
      * Each tag is the field number times 8 plus the wire type, so 10 is field 1 length-delimited
      * and 17 is field 2 fixed64. Unknown tags are skipped, and a field that arrives again
      * overwrites the earlier value.
      */
     public final void mergeFrom(CodedInputStream in) throws IOException {
          do {
               int tag;
               switch(tag = in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    in.skipField(tag);
                    break;

               case 10: // '\n'
                    token = in.readBytes();
                    hasToken = true;
                    break;

               case 17: // '\021'
                    expiry = in.readFixed64();
                    hasExpiry = true;
                    break;

               case 24: // '\030'
                    kind = in.readVarint32();
                    break;

               case 32: // ' '
                    seq = in.readVarint32();
                    break;

               case 42: // '*'
                    payload = in.readBytes();
                    break;
               }
          } while(true);
     }
}
