/*
 * Holds a received message record and converts it to and from protobuf wire format. mergeFrom
 * reads tags until a zero tag. It overwrites scalar fields, sets the flag of each optional field
 * it reads and appends every field-12 entry to items. writeTo sends userId, messageClass, seq and
 * time unconditionally, then each optional field whose flag is set, then all items. Only decoding
 * sets the flags, so re-encoding a decoded message reproduces the optional fields that were
 * present.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Like OwnMessage but with startTime at field 8, messageId at field 9 and a duration at field 11.
 */
public final class ReceivedMessage implements ProtoMessage {
     private byte[] userId;
     private int messageClass;
     private int seq;
     private int time;
     private String text;
     private boolean hasText;
     private String url;
     private boolean hasUrl;
     private byte[] data;
     private boolean hasData;
     /**
      * startTime is fixed64 at field 8, so it arrives under tag 65 (8 * 8 + 1).
      */
     private long startTime;
     private boolean hasStartTime;
     private long messageId;
     private boolean hasMessageId;
     /**
      * duration is fixed64 at field 11, tag 89, the same number and type that OwnMessage uses for
      * endTime. The same bytes decoded there fill endTime, and this class's field 8 is skipped as
      * unknown.
      */
     private long duration;
     private boolean hasDuration;
     /**
      * Repeated field 12: mergeFrom only appends to it, so merging two buffers keeps the entries
      * of both.
      */
     private Vector items;

     public ReceivedMessage() {
          items = new Vector();
     }

     public final byte[] getUserId() {
          return userId;
     }

     public final int getMessageClass() {
          return messageClass;
     }

     public final int getSeq() {
          return seq;
     }

     public final int getTime() {
          return time;
     }

     public final String getText() {
          return text;
     }

     public final byte[] getData() {
          return data;
     }

     public final long getMessageId() {
          return messageId;
     }

     public final long getDuration() {
          return duration;
     }

     public final Vector getItems() {
          return items;
     }

     /**
      * Field numbers differ from OwnMessage: a copied decoder with tag 73 for startTime would
      * misread messageId here.
      */
     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeBytes(1, userId);
          out.writeVarintField(2, messageClass);
          out.writeVarintField(3, seq);
          // Time is fixed32 at field 4, read back under tag 37 (4 * 8 + 5).
          out.writeFixed32(4, time);
          if(hasText) {
               out.writeString(5, text);
          }
          if(hasUrl) {
               out.writeString(6, url);
          }
          if(hasData) {
               out.writeBytes(7, data);
          }
          if(hasStartTime) {
               out.writeFixed64(8, startTime);
          }
          if(hasMessageId) {
               out.writeFixed64(9, messageId);
          }
          if(hasDuration) {
               out.writeFixed64(11, duration);
          }
          // Each item goes out as its own length-delimited field 12 (tag 98), in list order.
          for(int i = 0; i < items.size(); i++) {
               out.writeMessage(12, (NumberedText)items.elementAt(i));
          }

     }

     public final void mergeFrom(CodedInputStream in) throws IOException {
          do {
               int tag;
               switch(tag = in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    // Known numbers that arrive with another wire type also land here: startTime
                    // sent as a varint (tag 64) is dropped and hasStartTime stays false.
                    in.skipField(tag);
                    break;

               case 10: // '\n'
                    userId = in.readBytes();
                    break;

               case 16: // '\020'
                    messageClass = in.readVarint32();
                    break;

               case 24: // '\030'
                    seq = in.readVarint32();
                    break;

               case 37: // '%'
                    time = in.readFixed32();
                    break;

               case 42: // '*'
                    text = in.readString();
                    hasText = true;
                    break;

               case 50: // '2'
                    url = in.readString();
                    hasUrl = true;
                    break;

               case 58: // ':'
                    data = in.readBytes();
                    hasData = true;
                    break;

               case 65: // 'A'
                    startTime = in.readFixed64();
                    hasStartTime = true;
                    break;

               case 73: // 'I'
                    messageId = in.readFixed64();
                    hasMessageId = true;
                    break;

               case 89: // 'Y'
                    duration = in.readFixed64();
                    hasDuration = true;
                    break;

               case 98: // 'b'
                     {
                         // A new NumberedText for each occurrence, filled from the nested bytes,
                         // so the entries stay separate objects.
                         NumberedText item = new NumberedText();
                         in.readMessage(item);
                        items.addElement(item);
                    }
                    break;
               }
          } while(true);
     }
}
