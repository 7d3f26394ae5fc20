package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Version quadruple plus repeated raw byte entries and an optional signature, in protobuf wire
 * format.
 */
public final class DataBundle implements ResponseHandler {
     private int major;
     private int minor;
     private int revision;
     private int build;
     private Vector entries;
     private byte[] signature;
     private boolean hasSignature;

     public DataBundle() {
          entries = new Vector();
     }

     public final int getMajor() {
          return major;
     }

     public final int getMinor() {
          return minor;
     }

     public final int getRevision() {
          return revision;
     }

     public final int getBuild() {
          return build;
     }

     public final int countEntries() {
          return entries.size();
     }

     public final Vector getEntries() {
          return entries;
     }

     public final byte[] getSignature() {
          return signature;
     }

     public final void handleEvent(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeVarintField(1, major);
          encoder_protoWriter.writeVarintField(2, minor);
          encoder_protoWriter.writeVarintField(3, revision);
          encoder_protoWriter.writeVarintField(4, build);
          // Each entry is written as a separate field 5; entries must hold byte arrays or the cast
          // fails.
          for(int encoder_j = 0; encoder_j < entries.size(); encoder_j++) {
               encoder_protoWriter.writeBytes(5, (byte[])entries.elementAt(encoder_j));
          }

          if(hasSignature) {
               encoder_protoWriter.writeBytes(6, signature);
          }
     }

     /**
      * Loops until tag 0 and skips unknown fields; a repeated decode appends to entries rather
      * than replacing them.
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
                    major = decoder_in.readVarint32();
                    break;

               case 16: // '\020'
                    minor = decoder_in.readVarint32();
                    break;

               case 24: // '\030'
                    revision = decoder_in.readVarint32();
                    break;

               case 32: // ' '
                    build = decoder_in.readVarint32();
                    break;

               // Tag 42 is field 5 length-delimited (5*8+2); each occurrence adds one entry.
               case 42: // '*'
                     {
                         byte[] entry = decoder_in.readBytes();
                        entries.addElement(entry);
                    }
                    break;

               case 50: // '2'
                    signature = decoder_in.readBytes();
                    hasSignature = true;
                    break;
               }
          } while(true);
     }
}
