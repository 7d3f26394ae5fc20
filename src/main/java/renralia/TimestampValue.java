package renralia;

import java.io.IOException;

/**
 * Code plus a 64-bit value sent as fixed64.
 */
public final class TimestampValue implements ProtoMessage {
     private int code;
     private long value;

     public final long getValue() {
          return value;
     }

     public final void writeTo(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeVarintField(1, code);
          encoder_protoWriter.writeFixed64(2, value);
     }

     /**
      * Tag 17 is field 2 with wire type 1 (2*8+1), the fixed64 form written by the encoder.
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

               case 17: // '\021'
                    value = decoder_in.readFixed64();
                    break;
               }
          } while(true);
     }
}
