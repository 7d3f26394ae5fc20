/*
 * Holds a seed and an optional subcode as fields 1 and 2. getSubcode returns 0 both when the field
 * was absent and when it was sent as 0, so hasSubcode is the way to tell the two apart.
 */
package renralia;

import java.io.IOException;

public final class LoginSeed implements ProtoMessage {
     private int seed;
     private int subcode;
     private boolean hasSubcode;

     public final int getSeed() {
          return seed;
     }

     public final int getSubcode() {
          return subcode;
     }

     public final boolean hasSubcode() {
          return hasSubcode;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeVarintField(1, seed);
          if(hasSubcode) {
               out.writeVarintField(2, subcode);
          }
     }

     /**
      * Tag 8 is field 1 and 16 is field 2, both varints (field times 8). A zero tag ends the loop.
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
                    seed = in.readVarint32();
                    break;

               case 16: // '\020'
                    subcode = in.readVarint32();
                    hasSubcode = true;
                    break;
               }
          } while(true);
     }
}
