/*
 * Holds a key, a version, a kind, a value and two optional 64-bit offsets, encoded as fields 1 to
 * 6. writeTo always writes the first four fields, and writes each offset only after mergeFrom has
 * set its flag. mergeFrom keeps the last value seen for each field.
 */
package renralia;

import java.io.IOException;

public final class SyncRecord implements ProtoMessage {
     private byte[] key;
     private int version;
     private int kind;
     private byte[] value;
     private long startOffset;
     private boolean hasStartOffset;
     private long endOffset;
     private boolean hasEndOffset;

     public final int getKind() {
          return kind;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeBytes(1, key);
          out.writeVarintField(2, version);
          out.writeVarintField(3, kind);
          out.writeBytes(4, value);
          if(hasStartOffset) {
               out.writeFixed64(5, startOffset);
          }
          if(hasEndOffset) {
               out.writeFixed64(6, endOffset);
          }
     }

     /**
      * 34 is field 4 length-delimited (4 * 8 + 2), while 41 and 49 are fields 5 and 6 as fixed64
      * (wire type 1). Any other tag is skipped.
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
                    key = in.readBytes();
                    break;

               case 16: // '\020'
                    version = in.readVarint32();
                    break;

               case 24: // '\030'
                    kind = in.readVarint32();
                    break;

               case 34: // '"'
                    value = in.readBytes();
                    break;

               case 41: // ')'
                    startOffset = in.readFixed64();
                    hasStartOffset = true;
                    break;

               case 49: // '1'
                    endOffset = in.readFixed64();
                    hasEndOffset = true;
                    break;
               }
          } while(true);
     }
}
