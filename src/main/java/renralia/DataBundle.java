/*
 * Holds four integers, a list of raw byte-array entries and an optional signature, encoded as
 * fields 1 to 6. mergeFrom appends each field-5 occurrence to entries and keeps the last value of
 * every other field. writeTo emits the entries in list order, one field 5 per element, and writes
 * the signature only after mergeFrom has set its flag.
 */
package renralia;

import java.io.IOException;
import java.util.Vector;

public final class DataBundle implements ProtoMessage {
     private int major;
     private int minor;
     private int revision;
     private int build;
     /**
      * Holds byte[] elements. writeTo casts each element to byte[], so any other object added
      * through getEntries makes writeTo throw ClassCastException.
      */
     private Vector entries;
     private byte[] signature;
     private boolean hasSignature;

     public DataBundle() {
          entries = new Vector();
     }

     public final int getMajor() {
          return major;
     }

     public final int getMinor() {
          return minor;
     }

     public final int getRevision() {
          return revision;
     }

     public final int getBuild() {
          return build;
     }

     /**
      * Gives the same count as getEntries().size(), and grows by one with every merged field-5
      * entry.
      */
     public final int countEntries() {
          return entries.size();
     }

     public final Vector getEntries() {
          return entries;
     }

     public final byte[] getSignature() {
          return signature;
     }

     public final void writeTo(ProtoWriter out) throws IOException {
          out.writeVarintField(1, major);
          out.writeVarintField(2, minor);
          out.writeVarintField(3, revision);
          out.writeVarintField(4, build);
          for(int i = 0; i < entries.size(); i++) {
               out.writeBytes(5, (byte[])entries.elementAt(i));
          }

          if(hasSignature) {
               out.writeBytes(6, signature);
          }
     }

     /**
      * entries is never cleared, so merging two inputs keeps the entries of both in the order they
      * arrived.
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

               case 8: // '\b'
                    major = in.readVarint32();
                    break;

               case 16: // '\020'
                    minor = in.readVarint32();
                    break;

               case 24: // '\030'
                    revision = in.readVarint32();
                    break;

               case 32: // ' '
                    build = in.readVarint32();
                    break;

               case 42: // '*'
                     {
                         byte[] entry = in.readBytes();
                        entries.addElement(entry);
                    }
                    break;

               // 50 is field 6 length-delimited (6 * 8 + 2).
               case 50: // '2'
                    signature = in.readBytes();
                    hasSignature = true;
                    break;
               }
          } while(true);
     }
}
