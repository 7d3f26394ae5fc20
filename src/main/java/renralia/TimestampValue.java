/*
 * Holds a varint code in field 1 and a 64-bit value in field 2; writeTo always writes both.
 * mergeFrom reads tags 8 and 17 and skips all others, and only value has a getter.
 */
package renralia;

import java.io.IOException;

public final class TimestampValue implements ProtoMessage {
     private int code;
     private long value;

     public final long getValue() {
          return value;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeVarintField(1, code);
          out.writeFixed64(2, value);
     }

     /**
      * 17 is field 2 with wire type 1, fixed64 (2 * 8 + 1).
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

               case 8: // '\b'
                    code = in.readVarint32();
                    break;

               case 17: // '\021'
                    value = in.readFixed64();
                    break;
               }
          } while(true);
     }
}
