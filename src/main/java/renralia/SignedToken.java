package renralia;

import java.io.IOException;

/**
 * Token with kind and version, plus optional name and expiry carried only when their flags are
 * set.
 */
public final class SignedToken implements ProtoMessage {
     private int kind;
     private int version;
     private byte[] token;
     private String name;
     private boolean hasName;
     private long expiry;
     private boolean hasExpiry;

     public final int getKind() {
          return kind;
     }

     public final int getVersion() {
          return version;
     }

     public final byte[] getToken() {
          return token;
     }

     public final String getName() {
          return name;
     }

     public final long getExpiry() {
          return expiry;
     }

     public final void writeTo(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeVarintField(1, kind);
          encoder_protoWriter.writeVarintField(2, version);
          encoder_protoWriter.writeBytes(3, token);
          if(hasName) {
               encoder_protoWriter.writeString(4, name);
          }
          if(hasExpiry) {
               // Expiry goes out as a varint, not fixed64, so tag 40 (field 5, wire type 0) reads
               // it back.
               encoder_protoWriter.writeVarint64(5, expiry);
          }
     }

     /**
      * Ends on tag 0; unknown tags are skipped.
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
                    kind = decoder_in.readVarint32();
                    break;

               case 16: // '\020'
                    version = decoder_in.readVarint32();
                    break;

               case 26: // '\032'
                    token = decoder_in.readBytes();
                    break;

               case 34: // '"'
                    name = decoder_in.readString();
                    hasName = true;
                    break;

               case 40: // '('
                    expiry = decoder_in.readVarint64();
                    hasExpiry = true;
                    break;
               }
          } while(true);
     }
}
