package renralia;

import java.io.IOException;

/**
 * Key/value with version and kind, plus optional start and end offsets.
 */
public final class SyncRecord implements ResponseHandler {
     private byte[] key;
     private int version;
     private int kind;
     private byte[] value;
     private long startOffset;
     private boolean hasStartOffset;
     private long endOffset;
     private boolean hasEndOffset;

     public final int getKind() {
          return kind;
     }

     /**
      * Key and value are always written; offsets only when their flags are set.
      */
     public final void handleEvent(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeBytes(1, key);
          encoder_protoWriter.writeVarintField(2, version);
          encoder_protoWriter.writeVarintField(3, kind);
          encoder_protoWriter.writeBytes(4, value);
          if(hasStartOffset) {
               encoder_protoWriter.writeFixed64(5, startOffset);
          }
          if(hasEndOffset) {
               encoder_protoWriter.writeFixed64(6, endOffset);
          }
     }

     /**
      * Stops at tag 0; tag 41 is field 5 fixed64 (5*8+1), tag 49 field 6.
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

               case 10: // '\n'
                    key = decoder_in.readBytes();
                    break;

               case 16: // '\020'
                    version = decoder_in.readVarint32();
                    break;

               case 24: // '\030'
                    kind = decoder_in.readVarint32();
                    break;

               case 34: // '"'
                    value = decoder_in.readBytes();
                    break;

               case 41: // ')'
                    startOffset = decoder_in.readFixed64();
                    hasStartOffset = true;
                    break;

               case 49: // '1'
                    endOffset = decoder_in.readFixed64();
                    hasEndOffset = true;
                    break;
               }
          } while(true);
     }
}
