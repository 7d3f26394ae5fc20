package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Same layout as ThreadRecord without the note field.
 */
public final class ConversationRecord implements ResponseHandler {
     private TaggedEvent header;
     private int priority;
     private int status;
     private int category;
     private String label;
     private long createdAt;
     private boolean hasCreated;
     private long updatedAt;
     private boolean hasUpdated;
     private Vector entries;

     public ConversationRecord() {
          entries = new Vector();
     }

     public final TaggedEvent getHeader() {
          return header;
     }

     public final int getStatus() {
          return status;
     }

     public final int getCategory() {
          return category;
     }

     public final String getLabel() {
          return label;
     }

     public final long getCreatedAt() {
          return createdAt;
     }

     public final long getUpdatedAt() {
          return updatedAt;
     }

     public final Vector getEntries() {
          return entries;
     }

     /**
      * Header and label are always written; timestamps only when their flags are set.
      */
     public final void handleEvent(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeMessage(1, header);
          encoder_protoWriter.writeVarintField(2, priority);
          encoder_protoWriter.writeVarintField(3, status);
          encoder_protoWriter.writeFixed32(4, category);
          encoder_protoWriter.writeString(5, label);
          if(hasCreated) {
               encoder_protoWriter.writeFixed64(9, createdAt);
          }
          if(hasUpdated) {
               encoder_protoWriter.writeFixed64(11, updatedAt);
          }
          for(int encoder_j = 0; encoder_j < entries.size(); encoder_j++) {
               encoder_protoWriter.writeMessage(12, (NumberedText)entries.elementAt(encoder_j));
          }

     }

     /**
      * Ends on tag 0; each field-1 occurrence replaces the header with a new object.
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
                    header = new TaggedEvent();
                    decoder_in.readMessage(header);
                    break;

               case 16: // '\020'
                    priority = decoder_in.readVarint32();
                    break;

               case 24: // '\030'
                    status = decoder_in.readVarint32();
                    break;

               case 37: // '%'
                    category = decoder_in.readFixed32();
                    break;

               case 42: // '*'
                    label = decoder_in.readString();
                    break;

               // Tag 73 is field 9 fixed64 (9*8+1); tag 89 is field 11.
               case 73: // 'I'
                    createdAt = decoder_in.readFixed64();
                    hasCreated = true;
                    break;

               case 89: // 'Y'
                    updatedAt = decoder_in.readFixed64();
                    hasUpdated = true;
                    break;

               // Repeated entries append on each occurrence.
               case 98: // 'b'
                     {
                         NumberedText entry = new NumberedText();
                         decoder_in.readMessage(entry);
                        entries.addElement(entry);
                    }
                    break;
               }
          } while(true);
     }
}
