/*
 * Carries a record made of a nested TaggedEvent header, scalar fields, a label, two optional
 * timestamps and a list of NumberedText entries, in the same protobuf-style form as the other
 * messages. mergeFrom fills the fields and appends to entries. writeTo emits them in field-number
 * order and repeats field 12 once per entry. No field numbered 6 to 8 or 10 is read or written.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class ConversationRecord implements ProtoMessage {
     private TaggedEvent header;
     private int priority;
     private int status;
     private int category;
     private String label;
     private long createdAt;
     private boolean hasCreated;
     private long updatedAt;
     private boolean hasUpdated;
     /**
      * The constructor creates this list and nothing replaces it, so getEntries returns the same
      * live list that mergeFrom adds to and writeTo reads.
      */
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

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeMessage(1, header);
          out.writeVarintField(2, priority);
          out.writeVarintField(3, status);
          // Field 4 goes out as fixed32, which matches tag 37 (4 * 8 + 5) in mergeFrom.
          out.writeFixed32(4, category);
          out.writeString(5, label);
          if(hasCreated) {
               out.writeFixed64(9, createdAt);
          }
          if(hasUpdated) {
               out.writeFixed64(11, updatedAt);
          }
          for(int i = 0; i < entries.size(); i++) {
               out.writeMessage(12, (NumberedText)entries.elementAt(i));
          }

     }

     /**
      * Old state is not cleared here. Merging twice appends a second set of entries, and a
      * repeated header tag replaces header with a newly decoded TaggedEvent.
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

               case 10: // '\n'
                    header = new TaggedEvent();
                    in.readMessage(header);
                    break;

               case 16: // '\020'
                    priority = in.readVarint32();
                    break;

               case 24: // '\030'
                    status = in.readVarint32();
                    break;

               case 37: // '%'
                    category = in.readFixed32();
                    break;

               case 42: // '*'
                    label = in.readString();
                    break;

               // 73 is field 9 with wire type 1 (9 * 8 + 1), and 89 is field 11 with the same wire
               // type. Both set their has flag, so writeTo emits them.
               case 73: // 'I'
                    createdAt = in.readFixed64();
                    hasCreated = true;
                    break;

               case 89: // 'Y'
                    updatedAt = in.readFixed64();
                    hasUpdated = true;
                    break;

               case 98: // 'b'
                     {
                         NumberedText entry = new NumberedText();
                         in.readMessage(entry);
                        entries.addElement(entry);
                    }
                    break;
               }
          } while(true);
     }
}
