/*
 * Exercises the byte-level codecs and parsers: little-endian integers and charset strings in byte
 * arrays, length-prefixed blobs and lists, user ids, URL text, protobuf fields, a pull JSON
 * reader, a JSON tree and writer, a zlib inflater, chunked HTTP bodies and GIF frames. Each test
 * builds its input by hand or with a JDK encoder, runs it through one codec and compares the
 * result with known bytes or with the JDK's own output. The HTTP test starts a server thread on a
 * free local port, and the GIF test sets up the test device before decoding.
 */
package renralia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CodecTest {
    /**
     * Mixes ASCII with Polish letters outside ASCII, so a charset round trip differs from a plain
     * byte copy.
     */
    private static final String POLISH = "Zażółć gęślą jaźń ŁŚŻŹ";

    @Test
    public void littleEndianLayout() {
        // Sixteen bytes fit the int at 0..3, the short at 4..5, the long at 6..13 and the byte at
        // 14.
        byte[] b = new byte[16];
        assertEquals(4, ByteCodec.writeInt(b, 0, 0x12345678));
        // Low byte first: 0x12345678 is stored as 78 56 34 12.
        assertTrue(b[0] == 0x78 && b[1] == 0x56 && b[2] == 0x34 && b[3] == 0x12);
        // Each writer returns the number of bytes it wrote, so the short, long and byte add up to
        // 2 + 8 + 1 = 11.
        assertEquals(2 + 8 + 1, ByteCodec.writeShort(b, 4, (short) 0x0102) + ByteCodec.writeLong(b, 6, -2L)
                + ByteCodec.writeByte(b, 14, -128));
        // Reading -2 back across all eight bytes checks the sign of the long.
        assertEquals(-2L, ByteCodec.readLong(b, 6));
        assertEquals(0x12345678, ByteCodec.readInt(b, 0));
        assertEquals((short) 0x0102, ByteCodec.readShort(b, 4));
        assertEquals((byte) -128, ByteCodec.readByte(b, 14));
    }

    @Test
    public void namedBlobInWindows1250() throws Exception {
        byte[] name = ByteCodec.encode(POLISH, "Windows-1250");
        // The layout is a four-byte name length, the name bytes, a four-byte number, a four-byte
        // data length and then the data, so twelve bytes of ints plus the name plus three data
        // bytes fill the buffer exactly.
        byte[] b = new byte[12 + name.length + 3];
        int n = ByteCodec.writeInt(b, 0, name.length);
        n += ByteCodec.encode(b, n, POLISH, "Windows-1250");
        n += ByteCodec.writeInt(b, n, 77);
        n += ByteCodec.writeInt(b, n, 3);
        // Only the first of the three data bytes is set; the other two stay zero.
        b[n] = 9;
        NamedBlob blob = new NamedBlob(b, 0);
        assertEquals(POLISH, blob.getName());
        assertEquals(77, blob.getNumber());
        // The size covers the whole blob, header and data, so here it equals the buffer length.
        assertEquals(b.length, blob.getSize());
        assertEquals(9, blob.getData()[0]);
        // All 128 bytes from 0x80 to 0xFF are compared with the JDK's windows-1250 decoder, since
        // that is where single-byte charsets differ.
        byte[] high = new byte[128];
        for (int i = 0; i < 128; i++)
            high[i] = (byte) (0x80 + i);
        // An unknown charset name takes the table fallback.
        assertEquals(new String(high, "windows-1250"), ByteCodec.readString(high, 0, 128, "x-none"));
        // Encoding under the unknown name must likewise give the JDK's windows-1250 bytes.
        assertArrayEquals(POLISH.getBytes("windows-1250"), ByteCodec.encode(POLISH, "x-none"));
    }

    @Test
    public void unifiedUserIdRoundTrip() {
        UnifiedUserId id = new UnifiedUserId("żółw@example");
        // The spare byte checks that writeTo reports exactly getEncodedLength, not the buffer
        // size.
        byte[] b = new byte[id.getEncodedLength() + 1];
        assertEquals(id.getEncodedLength(), id.writeTo(b, 0));
        // Reads the id back from the same offset; the login keeps its Polish letters and
        // isSameUser matches the original.
        UnifiedUserId back = new UnifiedUserId(b, 0);
        assertEquals("żółw@example", back.getLogin());
        assertTrue(back.isSameUser(id));
        // A numeric uin encoded to a login string gives the same number back from getUin.
        assertEquals(12345, new UnifiedUserId(UnifiedUserId.encodeUin(12345)).getUin());
    }

    @Test
    public void stringsAndUrls() {
        byte[] b = new byte[10];
        // Three characters take four bytes from offset 2, and decodeString reads them back from
        // that offset as Windows-1250.
        assertEquals(4, ByteCodec.writeString(b, 2, "ółw"));
        assertEquals("ółw", ByteCodec.decodeString(b, 2, "Windows-1250"));
        // Form decoding: '+' becomes a space, %26 an ampersand and %C5%BC the two UTF-8 bytes of
        // ż.
        assertEquals("a b&ż", ByteCodec.decodeText("a+b%26%C5%BC"));
        // In the other direction the space becomes '+' and ż becomes its two UTF-8 bytes in
        // percent form.
        assertEquals("a+%C5%BC", ByteCodec.urlEncode("a ż"));
        assertEquals("http://host:80/?x=1", ByteCodec.normalizeUrl(" host:80?x=1"));
        assertTrue(ByteCodec.isLinkAt("see www.shop.example", 4) && !ByteCodec.isLinkAt("see www.shop.example", 3));
        assertTrue(ByteCodec.isConnectionError(new javax.net.ssl.SSLHandshakeException("x")));
        // A plain Exception does not count, even when its message mentions a proxy connection
        // error.
        assertFalse(ByteCodec.isConnectionError(new Exception("Proxy connection error")));
    }

    @Test
    public void protoFieldsKeepTheirNumbers() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ProtoWriter w = new ProtoWriter(bo);
        // Each tag is the field number shifted left three bits with wire type 0, so field 7 gives
        // 56 and field 2 gives 16; 300 as a varint is 0xac then 2, and true is 1.
        w.writeVarint64(7, 300L);
        w.writeBool(2, true);
        assertArrayEquals(new byte[] {56, (byte) 0xac, 2, 16, 1}, bo.toByteArray());
    }

    @Test
    public void binaryListsRoundTrip() {
        // 22 bytes: three leading bytes, then four ints and three letters.
        byte[] b = new byte[3 + 4 + 5 + 6 + 4];
        int n = 3 + ByteCodec.writeInt(b, 3, 1);                           // one record after 3 other bytes
        n += ByteCodec.writeInt(b, n, 1);
        b[n++] = 'a';
        n += ByteCodec.writeInt(b, n, 2);
        b[n++] = 'b';
        b[n++] = 'c';
        ByteCodec.writeInt(b, n, 9);
        // Parsing starts at offset 3, so the three leading bytes are not part of the list.
        RecordList records = new RecordList(b, 3);
        byte[] out = new byte[b.length];
        // writeTo must write the same 19 bytes back at the same offset; the leading bytes stay
        // zero in both arrays.
        assertEquals(b.length - 3, records.writeTo(out, 3));
        assertArrayEquals(b, out);
        KeyValueList pairs = new KeyValueList();
        pairs.addItem(new ValuePair(5, 7));
        // getSize gives the exact buffer that writeTo fills.
        byte[] kv = new byte[pairs.getSize()];
        pairs.writeTo(kv, 0);
        // The pair's second value, 7, is found at byte offset 8 of the written list.
        assertEquals(7, ByteCodec.readInt(kv, 8));
    }

    @Test
    public void jsonReaderPeekCodes() {
        // The peek codes for this input: 3 before an object, 5 before a name, 1 before an array, 7
        // before a number, 6 before a string, 8 before a boolean and 9 before null.
        JsonReader r = new JsonReader(new StringReader("{\"a\":[{},1,\"x\",true,null]}"));
        assertEquals(3, r.peek());
        r.beginObject();
        assertEquals(5, r.peek());
        r.nextName();
        assertEquals(1, r.peek());
        r.beginArray();
        r.skipValue(); // {}
        assertEquals(7, r.peek());
        // A number comes back as its text through nextString.
        assertEquals("1", r.nextString());
        assertEquals(6, r.peek());
        assertEquals("x", r.nextString());
        assertEquals(8, r.peek());
        assertTrue(r.nextBoolean());
        assertEquals(9, r.peek());
    }

    @Test
    public void jsonTreeAndWriter() {
        JsonObject o = new JsonObject("{\"n\":5,\"s\":\"t\",\"a\":[{\"k\":true}],\"z\":null}");
        // A whole number is returned as an Integer.
        assertEquals(new Integer(5), o.get("n"));
        assertEquals("t", o.optString("s", null));
        assertNull(o.optString("z", null));
        assertTrue(o.getArray("a").getObject(0).getBoolean("k"));
        try {
            // Input that ends after a name and a colon must throw JsonException instead of
            // returning a partial object.
            new JsonObject("{\"a\":");
            fail();
        } catch (JsonException e) {
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        JsonWriter w = new JsonWriter(new OutputStreamWriter(bo));
        w.beginObject();
        // A name followed directly by another name leaves no trace: the output below holds only k.
        w.writeName("null, skipped by the copier");
        w.writeName("k");
        w.writeInt(1);
        // Nothing reaches the stream while the object is still open.
        assertEquals("", bo.toString());
        w.endObject();
        assertEquals("{\"k\":1}", bo.toString()); // flushed at the end of the top-level value
    }

    @Test
    public void inflateStream() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(bo);
        d.write(POLISH.getBytes("UTF-8"));
        d.close();
        // DeflaterOutputStream writes zlib-framed data. InflateStream decodes it through
        // InflateDecoder with a 1024-byte buffer, and the loop reads single bytes until -1.
        InputStream in = new InflateStream(new ByteArrayInputStream(bo.toByteArray()), new InflateDecoder(), 1024);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; out.write(c)) ;
        assertEquals(POLISH, new String(out.toByteArray(), "UTF-8"));
    }

    /** The same PlainHttpRequest sent twice reads its chunked body both times. */
    @Test
    public void chunkedBodyReadAgainWhenSentAgain() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Two accepts match the two sends, and each connection is closed after one response.
            for (int i = 0; i < 2; i++)
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    // n counts how much of CR LF CR LF has matched and a mismatch resets it. The
                    // loop stops once all four match or the stream ends, so the whole request head
                    // is read before the reply.
                    for (int n = 0, c; n < 4 && (c = in.read()) != -1; n = c == "\r\n\r\n".charAt(n) ? n + 1 : 0) ;
                    // One three-byte chunk, abc, then the zero-length chunk that ends the body.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n".getBytes("ISO-8859-1"));
                } catch (Exception e) {
                }
        });
        t.start();
        PlainHttpRequest r = new PlainHttpRequest("http://127.0.0.1:" + server.getLocalPort() + "/", null, null, false);
        for (int i = 0; i < 2; i++) {
            r.start(); // not threaded: returns once the server has closed
            assertEquals("send " + i, "abc", new String(r.getResponseBody(), "ISO-8859-1"));
        }
        // Bounds the wait so a stuck server thread cannot hang the test.
        t.join(20000);
        server.close();
    }

    @Test
    public void gifFramesFollowTheWholeGlobalColourTable() throws Exception {
        // Sets up the test device before decodeGif builds Image objects.
        TestDevice.init();
        // 1x1, a global table of two colours (red, grey 3B3B3B), one frame of colour 1
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) 0xff, 0, 0, 0x3b, 0x3b, 0x3b,
                0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0, 0x3b};
        // One frame gives one Image in the returned Vector.
        Vector frames = Toolkit.decodeGif(gif, null);
        assertEquals(1, frames.size());
        int[] pixel = new int[1];
        ((Image) frames.elementAt(0)).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The alpha byte is masked off, so only the colour is compared with the second table
        // entry.
        assertEquals(0x3b3b3b, pixel[0] & 0xffffff);
    }
}
