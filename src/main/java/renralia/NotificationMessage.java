/*
 * Encodes and decodes a notification in protobuf wire format. writeTo always sends kind, seq and
 * data, and sends name and message id only when their flags are set. mergeFrom reads tags until it
 * meets a zero tag, overwriting each field it finds. It sets a field's flag when it reads name or
 * message id, so a decoded message re-encodes the optional fields it received.
 */
package renralia;

import java.io.IOException;

/**
 * Notification with kind, seq and data, plus optional name and message id carried only when their
 * flags are set.
 */
public final class NotificationMessage implements ProtoMessage {
     private int kind;
     private int seq;
     private byte[] data;
     private String name;
     /**
      * There is no setter, so only mergeFrom sets this flag; an empty name that was received is
      * still written back as field 4.
      */
     private boolean hasName;
     private long messageId;
     private boolean hasMessageId;

     public final int getKind() {
          return kind;
     }

     public final int getSeq() {
          return seq;
     }

     public final byte[] getData() {
          return data;
     }

     public final String getName() {
          return name;
     }

     public final long getMessageId() {
          return messageId;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeVarintField(1, kind);
          out.writeVarintField(2, seq);
          out.writeBytes(3, data);
          if(hasName) {
               out.writeString(4, name);
          }
          if(hasMessageId) {
               // The message id goes out as a varint, not fixed64, so tag 40 (field 5, wire type 0) reads
               // it back.
               out.writeVarint64(5, messageId);
          }
     }

     public final void mergeFrom(CodedInputStream in) throws IOException {
          do {
               int tag;
               // A tag is field number times 8 plus wire type: 26 is field 3 with type 2
               // (length-delimited), and 34 is field 4 with the same type.
               switch(tag = in.readVarint32OrZero()) {
               case 0: // '\0'
                    return;

               default:
                    // Unknown numbers, and known numbers that arrive with another wire type, are
                    // dropped rather than failing: message id sent as fixed64 (tag 41) lands here.
                    in.skipField(tag);
                    break;

               case 8: // '\b'
                    kind = in.readVarint32();
                    break;

               case 16: // '\020'
                    seq = in.readVarint32();
                    break;

               case 26: // '\032'
                    data = in.readBytes();
                    break;

               case 34: // '"'
                    name = in.readString();
                    hasName = true;
                    break;

               case 40: // '('
                    messageId = in.readVarint64();
                    hasMessageId = true;
                    break;
               }
          } while(true);
     }
}
