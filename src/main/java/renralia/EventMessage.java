package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Like PayloadMessage but with no duration; endTime is optional here and written as field 11.
 */
public final class EventMessage implements ProtoMessage {
     private byte[] payload;
     private int sequence;
     private int flags;
     private int timestamp;
     private String title;
     private boolean hasTitle;
     private String url;
     private boolean hasUrl;
     private byte[] data;
     private boolean hasData;
     private long startTime;
     private boolean hasStartTime;
     private long endTime;
     private boolean hasEndTime;
     private Vector items;

     public EventMessage() {
          items = new Vector();
     }

     public final byte[] getPayload() {
          return payload;
     }

     public final int getSequence() {
          return sequence;
     }

     public final int getFlags() {
          return flags;
     }

     public final int getTimestamp() {
          return timestamp;
     }

     public final String getTitle() {
          return title;
     }

     public final byte[] getData() {
          return data;
     }

     public final long getStartTime() {
          return startTime;
     }

     public final long getEndTime() {
          return endTime;
     }

     public final Vector getItems() {
          return items;
     }

     /**
      * Field 8 and 10 are unused; payload, sequence, flags and timestamp are always written.
      */
     public final void writeTo(ProtoWriter encoder_protoWriter) throws IOException {
          encoder_protoWriter.writeBytes(1, payload);
          encoder_protoWriter.writeVarintField(2, sequence);
          encoder_protoWriter.writeVarintField(3, flags);
          encoder_protoWriter.writeFixed32(4, timestamp);
          if(hasTitle) {
               encoder_protoWriter.writeString(5, title);
          }
          if(hasUrl) {
               encoder_protoWriter.writeString(6, url);
          }
          if(hasData) {
               encoder_protoWriter.writeBytes(7, data);
          }
          if(hasStartTime) {
               encoder_protoWriter.writeFixed64(9, startTime);
          }
          // Field 11 here, so tag 89 (11*8+1) is what the decoder reads for endTime.
          if(hasEndTime) {
               encoder_protoWriter.writeFixed64(11, endTime);
          }
          for(int encoder_j = 0; encoder_j < items.size(); encoder_j++) {
               encoder_protoWriter.writeMessage(12, (NumberedText)items.elementAt(encoder_j));
          }

     }

     /**
      * Stops at tag 0; unknown tags are skipped so extra fields from a sender do not break
      * parsing.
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
                    payload = decoder_in.readBytes();
                    break;

               case 16: // '\020'
                    sequence = decoder_in.readVarint32();
                    break;

               case 24: // '\030'
                    flags = decoder_in.readVarint32();
                    break;

               case 37: // '%'
                    timestamp = decoder_in.readFixed32();
                    break;

               case 42: // '*'
                    title = decoder_in.readString();
                    hasTitle = true;
                    break;

               case 50: // '2'
                    url = decoder_in.readString();
                    hasUrl = true;
                    break;

               case 58: // ':'
                    data = decoder_in.readBytes();
                    hasData = true;
                    break;

               case 73: // 'I'
                    startTime = decoder_in.readFixed64();
                    hasStartTime = true;
                    break;

               case 89: // 'Y'
                    endTime = decoder_in.readFixed64();
                    hasEndTime = true;
                    break;

               // Each occurrence appends a nested NumberedText to items.
               case 98: // 'b'
                     {
                         NumberedText item = new NumberedText();
                         decoder_in.readMessage(item);
                        items.addElement(item);
                    }
                    break;
               }
          } while(true);
     }
}
