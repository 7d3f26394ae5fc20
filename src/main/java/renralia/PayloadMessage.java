package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Message carried as protobuf wire format: writeTo writes the fields, mergeFrom reads them
 * back, so field numbers in both must stay in step.
 */
public final class PayloadMessage implements ProtoMessage {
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
     private long duration;
     private boolean hasDuration;
     private Vector items;

     public PayloadMessage() {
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

     public final long getStartTime() {
          return startTime;
     }

     public final long getEndTime() {
          return endTime;
     }

     public final long getDuration() {
          return duration;
     }

     /**
      * Fields without a has-flag are always written, even when never set; field 8 is skipped and
      * endTime goes out as field 10 without a presence flag.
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
          encoder_protoWriter.writeFixed64(10, endTime);
          if(hasDuration) {
               encoder_protoWriter.writeFixed64(11, duration);
          }
          // Each item becomes its own field 12 entry, so order in the vector is the order on the
          // wire.
          for(int encoder_j = 0; encoder_j < items.size(); encoder_j++) {
               encoder_protoWriter.writeMessage(12, (NumberedText)items.elementAt(encoder_j));
          }

     }

     /**
      * Reads tags until 0, the end of input; unknown tags are skipped so newer senders still
      * parse.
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

               // Case labels are protobuf tags, field number times 8 plus wire type: 10 is field 1
               // length-delimited, 37 is field 4 fixed32 (4*8+5).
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

               // Tag 81 is field 10 fixed64 (10*8+1), matching the encoder.
               case 81: // 'Q'
                    endTime = decoder_in.readFixed64();
                    break;

               case 89: // 'Y'
                    duration = decoder_in.readFixed64();
                    hasDuration = true;
                    break;

               // Repeated field: every occurrence appends, so decoding into a reused instance
               // keeps earlier items.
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
