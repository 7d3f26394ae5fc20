/*
 * Decodes and encodes a record laid out like ConversationRecord: a nested TaggedEvent header,
 * integers, a label, optional fields 9 and 11, and repeated NumberedText entries in field 12. Here
 * field 3 is seq and field 4 is time, and there is an extra optional string note in field 13.
 * mergeFrom fills the fields and appends entries. writeTo emits them in field order, one field 12
 * per entry, and writes the note last when its flag is set.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class ThreadRecord implements ProtoMessage {
     private TaggedEvent header;
     private int priority;
     private int seq;
     private int time;
     private String label;
     private long createdAt;
     private boolean hasCreated;
     private long updatedAt;
     private boolean hasUpdated;
     /**
      * Created in the constructor and returned live by getEntries, so anything added there is
      * written by writeTo. Each element must be a NumberedText, or the cast in writeTo throws.
      */
     private Vector entries;
     private String note;
     private boolean hasNote;

     public ThreadRecord() {
          entries = new Vector();
     }

     public final TaggedEvent getHeader() {
          return header;
     }

     /**
      * The sequence number the client acknowledges, field 3.
      */
     public final int getSeq() {
          return seq;
     }

     /**
      * The time in seconds, the fixed32 field 4.
      */
     public final int getTime() {
          return time;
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
          out.writeVarintField(3, seq);
          // Written as fixed32, which matches tag 37 (4 * 8 + 5) in mergeFrom.
          out.writeFixed32(4, time);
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

          if(hasNote) {
               out.writeString(13, note);
          }
     }

     /**
      * Nothing is reset here. Entries accumulate across calls, and each header tag replaces header
      * with a newly decoded TaggedEvent.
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
                    seq = in.readVarint32();
                    break;

               case 37: // '%'
                    time = in.readFixed32();
                    break;

               case 42: // '*'
                    label = in.readString();
                    break;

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

               // 106 is field 13 length-delimited (13 * 8 + 2). The note has no getter and is only
               // carried through to writeTo.
               case 106: // 'j'
                    note = in.readString();
                    hasNote = true;
                    break;
               }
          } while(true);
     }
}
