package renralia;

import java.io.IOException;

/**
 * Code plus an optional subcode whose presence hasSubcode reports, since 0 is a valid value.
 */
public final class PingMessage implements ProtoMessage {
     private int code;
     private int subcode;
     private boolean hasSubcode;

     public final int getCode() {
          return code;
     }

     public final int getSubcode() {
          return subcode;
     }

     public final boolean hasSubcode() {
          return hasSubcode;
     }

     public final void writeTo(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeVarintField(1, code);
          if(hasSubcode) {
               encoder_protoWriter.writeVarintField(2, subcode);
          }
     }

     /**
      * Ends on tag 0; unknown tags skipped, so a message without field 2 leaves hasSubcode false.
      */
     public final void mergeFrom(CodedInputStream decoder_in) throws IOException {
          do {
               int decoder_id;
               switch(decoder_id = decoder_in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    decoder_in.skipField(decoder_id);
                    break;

               case 8: // '\b'
                    code = decoder_in.readVarint32();
                    break;

               case 16: // '\020'
                    subcode = decoder_in.readVarint32();
                    hasSubcode = true;
                    break;
               }
          } while(true);
     }
}
