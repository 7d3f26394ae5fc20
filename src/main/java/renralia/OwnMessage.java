/*
 * Holds a message record and converts it to and from protobuf wire format. mergeFrom reads tags
 * until a zero tag, overwriting scalar fields, setting the flag of each optional field it meets
 * and appending every field-12 entry to items. writeTo sends userId, messageClass, seq and time,
 * then only the optional fields whose flags are set, then all items. The flags have no setters, so
 * only decoding sets them, and a decoded message re-encodes exactly the optional fields it
 * received.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Like ConferenceMessage but with no duration; endTime is optional here and written as field 11.
 */
public final class OwnMessage implements ProtoMessage {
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
     private long messageId;
     private boolean hasMessageId;
     private long endTime;
     private boolean hasEndTime;
     /**
      * Repeated field 12 of NumberedText entries; mergeFrom only appends, so merging a second
      * buffer adds to the entries already held.
      */
     private Vector items;

     public OwnMessage() {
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

     public final long getEndTime() {
          return endTime;
     }

     public final Vector getItems() {
          return items;
     }

     /**
      * Field 8 and 10 are unused; userId, messageClass, seq and time are always written.
      */
     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeBytes(1, userId);
          out.writeVarintField(2, messageClass);
          out.writeVarintField(3, seq);
          // Time is fixed32, so it comes back under tag 37 (4 * 8 + 5) rather than as a varint.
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
          if(hasMessageId) {
               out.writeFixed64(9, messageId);
          }
          if(hasEndTime) {
               // endTime is fixed64 at field 11, so its tag is 11 * 8 + 1 = 89.
               out.writeFixed64(11, endTime);
          }
          // Each item becomes its own length-delimited field 12 (tag 12 * 8 + 2 = 98), in list
          // order, so the order of entries survives a round trip.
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
                    // Skipped tags include known numbers with an unexpected wire type: messageId
                    // sent as a varint (tag 72) is dropped and hasMessageId stays false.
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

               case 73: // 'I'
                    messageId = in.readFixed64();
                    hasMessageId = true;
                    break;

               case 89: // 'Y'
                    endTime = in.readFixed64();
                    hasEndTime = true;
                    break;

               case 98: // 'b'
                     {
                         // A new NumberedText for each occurrence, filled from the nested bytes,
                         // so every field-12 entry becomes a separate list element.
                         NumberedText item = new NumberedText();
                         in.readMessage(item);
                        items.addElement(item);
                    }
                    break;
               }
          } while(true);
     }
}
