package renralia;

import java.io.IOException;

/**
 * Kind is always sent; token, count and code only when their flags are set.
 */
public final class CountResult implements ResponseHandler {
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

     public final void handleEvent(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeVarintField(1, kind);
          if(hasToken) {
               encoder_protoWriter.writeBytes(2, token);
          }
          if(hasCount) {
               encoder_protoWriter.writeVarintField(3, count);
          }
          if(hasCode) {
               // Code goes out as fixed32, so decoding uses tag 37 (4*8+5), not a varint.
               encoder_protoWriter.writeFixed32(4, code);
          }
     }

     /**
      * Stops at tag 0 and skips unknown fields; a missing count or code leaves the value 0.
      */
     public final void handleError(CodedInputStream decoder_in) throws IOException {
          do {
               int decoder_id;
               switch(decoder_id = decoder_in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    decoder_in.skipField(decoder_id);
                    break;

               case 8: // '\b'
                    kind = decoder_in.readVarint32();
                    break;

               case 18: // '\022'
                    token = decoder_in.readBytes();
                    hasToken = true;
                    break;

               case 24: // '\030'
                    count = decoder_in.readVarint32();
                    hasCount = true;
                    break;

               case 37: // '%'
                    code = decoder_in.readFixed32();
                    hasCode = true;
                    break;
               }
          } while(true);
     }
}
