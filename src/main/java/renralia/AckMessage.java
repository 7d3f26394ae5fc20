package renralia;

import java.io.IOException;

/**
 * Only status has a getter; the other fields are used for encoding and decoding only.
 */
public final class AckMessage implements ProtoMessage {
     private byte[] token;
     private boolean hasToken;
     private long expiry;
     private boolean hasExpiry;
     private int kind;
     private int status;
     private byte[] payload;

     public final int getStatus() {
          return status;
     }

     /**
      * Token and expiry are optional; kind, status and payload are always written.
      */
     public final void writeTo(ProtoWriter encoder_protoWriter) throws IOException {
          if(hasToken) {
               encoder_protoWriter.writeBytes(1, token);
          }
          if(hasExpiry) {
               encoder_protoWriter.writeFixed64(2, expiry);
          }
          encoder_protoWriter.writeVarintField(3, kind);
          encoder_protoWriter.writeVarintField(4, status);
          encoder_protoWriter.writeBytes(5, payload);
     }

     /**
      * Ends on tag 0; tag 17 is field 2 fixed64, tag 42 field 5 bytes.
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

               case 10: // '\n'
                    token = decoder_in.readBytes();
                    hasToken = true;
                    break;

               case 17: // '\021'
                    expiry = decoder_in.readFixed64();
                    hasExpiry = true;
                    break;

               case 24: // '\030'
                    kind = decoder_in.readVarint32();
                    break;

               case 32: // ' '
                    status = decoder_in.readVarint32();
                    break;

               case 42: // '*'
                    payload = decoder_in.readBytes();
                    break;
               }
          } while(true);
     }
}
