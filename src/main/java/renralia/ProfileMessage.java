package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Like EventMessage but with startTime at field 8, endTime at field 9 and a duration at field 11.
 */
public final class ProfileMessage implements ProtoMessage {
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
     private long duration;
     private boolean hasDuration;
     private Vector items;

     public ProfileMessage() {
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

     public final long getEndTime() {
          return endTime;
     }

     public final long getDuration() {
          return duration;
     }

     public final Vector getItems() {
          return items;
     }

     /**
      * Field numbers differ from EventMessage: a copied decoder with tag 73 for startTime would
      * misread endTime here.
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
               encoder_protoWriter.writeFixed64(8, startTime);
          }
          if(hasEndTime) {
               encoder_protoWriter.writeFixed64(9, endTime);
          }
          if(hasDuration) {
               encoder_protoWriter.writeFixed64(11, duration);
          }
          for(int encoder_j = 0; encoder_j < items.size(); encoder_j++) {
               encoder_protoWriter.writeMessage(12, (NumberedText)items.elementAt(encoder_j));
          }

     }

     /**
      * Ends on tag 0; unknown tags skipped.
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

               // Tag 65 is field 8 fixed64 (8*8+1); tag 73 is field 9.
               case 65: // 'A'
                    startTime = decoder_in.readFixed64();
                    hasStartTime = true;
                    break;

               case 73: // 'I'
                    endTime = decoder_in.readFixed64();
                    hasEndTime = true;
                    break;

               case 89: // 'Y'
                    duration = decoder_in.readFixed64();
                    hasDuration = true;
                    break;

               // Items append on each field-12 occurrence.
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
