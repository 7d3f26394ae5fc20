/*
 * Holds a kind plus three optional values (a token, a count and a code), encoded as fields 1 to 4.
 * mergeFrom sets each has flag when its field arrives, and writeTo writes an optional field only
 * when its flag is set.
 */
package renralia;

import java.io.IOException;

public final class CountResult implements ProtoMessage {
     private int kind;
     private byte[] token;
     private boolean hasToken;
     private int count;
     private boolean hasCount;
     private int code;
     private boolean hasCode;

     public final int getCount() {
          return count;
     }

     public final int getCode() {
          return code;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeVarintField(1, kind);
          if(hasToken) {
               out.writeBytes(2, token);
          }
          if(hasCount) {
               out.writeVarintField(3, count);
          }
          if(hasCode) {
               out.writeFixed32(4, code);
          }
     }

     /**
      * Tag 18 is field 2 length-delimited (2 * 8 + 2) and 37 is field 4 fixed32 (4 * 8 + 5). Any
      * tag other than the four handled here is skipped.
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
                    kind = in.readVarint32();
                    break;

               case 18: // '\022'
                    token = in.readBytes();
                    hasToken = true;
                    break;

               case 24: // '\030'
                    count = in.readVarint32();
                    hasCount = true;
                    break;

               case 37: // '%'
                    code = in.readFixed32();
                    hasCode = true;
                    break;
               }
          } while(true);
     }
}
