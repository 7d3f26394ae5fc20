/*
 * Holds one conference message and moves it to and from protobuf wire format. writeTo emits the
 * fields through a ProtoWriter. mergeFrom reads tags from a CodedInputStream until a zero tag and
 * stores each matching field. Text, url, data, message id and duration carry has-flags, so writeTo
 * emits them only if mergeFrom read them. Field 12 repeats and collects NumberedText items.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

/**
 * Message carried as protobuf wire format: writeTo writes the fields, mergeFrom reads them
 * back, so field numbers in both must stay in step.
 */
public final class ConferenceMessage implements ProtoMessage {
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
     private long conferenceId;
     private long duration;
     private boolean hasDuration;
     /**
      * Created in the constructor so that writeTo can loop over it without a null check. mergeFrom
      * only appends, so merging twice into one object adds up both sets of items.
      */
     private Vector items;

     public ConferenceMessage() {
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

     public final long getMessageId() {
          return messageId;
     }

     public final long getConferenceId() {
          return conferenceId;
     }

     public final long getDuration() {
          return duration;
     }

     /**
      * Fields without a has-flag are always written, even when never set; field 8 is skipped and
      * conferenceId goes out as field 10 without a presence flag.
      */
     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeBytes(1, userId);
          out.writeVarintField(2, messageClass);
          out.writeVarintField(3, seq);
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
          // Because conferenceId has no has-flag, it is always written, even when it is 0.
          out.writeFixed64(10, conferenceId);
          if(hasDuration) {
               out.writeFixed64(11, duration);
          }
          for(int i = 0; i < items.size(); i++) {
               out.writeMessage(12, (NumberedText)items.elementAt(i));
          }

     }

     public final void mergeFrom(CodedInputStream in) throws IOException {
          do {
               int tag;
               // Each tag is the field number shifted left three bits plus the wire type. For
               // example, 10 = 1<<3 | 2 for length-delimited bytes, 37 = 4<<3 | 5 for fixed32, 73
               // = 9<<3 | 1 for fixed64, and 98 = 12<<3 | 2 for a nested message.
               switch(tag = in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    // Unknown tags are skipped by their wire type, so input that carries extra
                    // fields still parses.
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

               case 81: // 'Q'
                    // This is read without setting any flag, which matches writeTo always sending
                    // it back.
                    conferenceId = in.readFixed64();
                    break;

               case 89: // 'Y'
                    duration = in.readFixed64();
                    hasDuration = true;
                    break;

               case 98: // 'b'
                     {
                         NumberedText item = new NumberedText();
                         in.readMessage(item);
                        items.addElement(item);
                    }
                    break;
               }
          } while(true);
     }
}
