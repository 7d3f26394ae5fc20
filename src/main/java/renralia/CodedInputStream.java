/*
 * Decodes protocol-buffer style wire data from an InputStream. The public read methods delegate to
 * private raw readers that pull one byte at a time through readRawByte, and length-delimited reads
 * (bytes, strings, nested messages) first read a varint size. A nested message is parsed by
 * wrapping its bytes in a fresh instance and passing that to the message's mergeFrom, and
 * parseFrom and toBytes do the same round trip for whole byte arrays. The static helpers share no
 * state with the reader: they build a user-agent string, escape and normalize name attribute text,
 * turn encoded public-key info into key parameter objects, and compare, hash, copy and convert
 * arrays.
 */
package renralia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads protocol message fields from a stream and holds assorted
 * byte, string and key helpers.
 */
public class CodedInputStream {

    /**
     * Construct a new CodedInputStream wrapping the given InputStream.
     */
    public CodedInputStream(final InputStream input) {
        this.in = input;
    }

    /**
     * Every read consumes this stream in order, so calls must follow the field order of the
     * encoded data.
     */
    private InputStream in;

    /**
     * Read a fixed32 field value from the stream.
     */
    public final int readFixed32() throws IOException {
        return readRawFixed32();
    }

    /**
     * Read a fixed64 field value from the stream.
     */
    public final long readFixed64() throws IOException {
        return readRawFixed64();
    }

    /**
     * Read an int64 field value from the stream.
     */
    public final long readVarint64() throws IOException {
        return readRawVarint64();
    }

    /**
     * Read an int32 field value from the stream.
     */
    public final int readVarint32() throws IOException {
        return readRawVarint32();
    }

    /**
     * Read a bool field value from the stream.
     */
    public final boolean readBool() throws IOException {
        // Any nonzero varint counts as true, so a value of 2 reads as true just as 1 does.
        return readRawVarint32() != 0;
    }

    /**
     * Read a string field value from the stream.
     */
    public final String readString() throws IOException {
        byte[] bytes = readBytes();
        try
        {
        	// Decoding failures are rethrown as ApiException carrying the original message.
        	return new String(bytes, "UTF-8");
        }
        catch (Exception ex)
		{
        	throw new ApiException(ex.getMessage());
		}
    }

    /**
     * Read an embedded message field value from the stream.
     */
    public final void readMessage(ProtoMessage out) throws IOException {
    	// The whole nested payload is read first, so the inner mergeFrom sees a stream that ends
    	// exactly at the message boundary and cannot consume the fields that follow it.
    	byte[] data = readBytes();
    	ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
    	out.mergeFrom(new CodedInputStream(byteIn));
    }

    /**
     * Read a <code>bytes</code> field value from the stream.
     */
    public final byte[] readBytes() throws IOException {
        final int size = readRawVarint32();
        // A varint with bit 31 set decodes as a negative int and is rejected before anything is
        // allocated.
        if(size < 0) throw new IOException("Negative size");
        // Sizes under 20 KiB go straight into an exact-size array; larger ones pass through a 20
        // KiB chunk buffer into a growing ByteArrayOutputStream, so a large length is not
        // allocated up front and fails with end of stream once input runs out.
        if(size < 20*1024)
        {
        	byte[] bytes = new byte[size];
        	int off = 0;
        	
        	while(off < size)
    		{
        		// InputStream.read may return fewer bytes than asked, so the loop keeps reading
        		// until off reaches size; a negative count means the stream ended early.
        		int cnt = in.read(bytes, off, size - off);
        		if(cnt < 0) throw new ApiException("Unexpected end of stream");
    			off += cnt;
    		}
        	
        	return bytes;
        }
        else
        {
        	ByteArrayOutputStream byteOut = new ByteArrayOutputStream(20*1024);
        	byte[] bytes = new byte[20*1024];
        	int off = 0;
        	
        	while(off < size)
    		{
        		// Each pass asks for at most the remaining count, so no bytes past this field are
        		// consumed.
        		int cnt = in.read(bytes, 0, Math.min(20*1024, size - off));
        		if(cnt < 0) throw new IOException("Unexpected end of stream");
    			off += cnt;
    			byteOut.write(bytes, 0, cnt);
    		}
        	
        	return byteOut.toByteArray();
        }
    }

    /**
     * Only an IOException, such as end of stream, maps to 0, so callers cannot tell a real 0 from
     * missing input; the unchecked ApiException for a malformed varint still propagates.
     */
    public final int readVarint32OrZero()
    {
    	try
		{
			return readRawVarint32();
		}
		catch (IOException e)
		{
			return 0;
		}
    }

    /**
     * Read and discard a single field.
     * @param tag The tag of the field, which must have already been read.
     */
    public final void skipField(final int tag) throws IOException {
        // Tag 0 consumes nothing and returns at once.
        if (tag == 0) {
        	return;
        }
    	
    	// Rest of the tags actually indicate real fields.
        final int wireType = WireFormat.getWireType(tag);
        // The wire type from the tag decides how many bytes to consume; types other than 0, 1, 2
        // and 5 consume nothing and leave the stream where it was.
        switch (wireType) {
            case 0: // varint
                readRawVarint64();
                return;
            case 1: // fixed 64-bit
                readRawFixed64();
                return;
            case 2: // length-delimited
                readBytes();
                return;
            case 5: // fixed 32-bit
                readRawFixed32();
                return;
            default:
                return;
        }
    }

    private byte readRawByte() throws IOException {
    	int b = in.read();
    	
    	// A -1 from read marks end of stream and becomes an IOException.
    	if(b == -1)
    		throw new IOException("End of stream");
    	
        // Values 0..255 are narrowed to a signed byte, so bytes of 0x80 and up come back negative,
        // which is how the varint readers detect the continuation flag.
        return (byte)b;
    }

    /**
     * Read a raw Varint from the stream.  If larger than 32 bits, discard the
     * upper bits.
     */
    private int readRawVarint32() throws IOException {
    	// Each varint byte carries 7 data bits, lowest group first, and a set top bit means more
    	// bytes follow; since the byte is signed, a non-negative value is the last byte. Example:
    	// 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300.
    	byte tmp = readRawByte();
        if (tmp >= 0) {
            return tmp;
        }
        int result = tmp & 0x7f;
        
        if ((tmp = readRawByte()) >= 0) {
        	result |= tmp << 7;
        }
        else
        {
            result |= (tmp & 0x7f) << 7;
            if ((tmp = readRawByte()) >= 0)
            {
                result |= tmp << 14;
            }
            else
            {
                result |= (tmp & 0x7f) << 14;
                if ((tmp = readRawByte()) >= 0)
                {
                    result |= tmp << 21;
                }
                else
                {
                    result |= (tmp & 0x7f) << 21;
                    // The fifth byte's low 4 bits land in bits 28 to 31 and its other bits shift
                    // out of the int; if its continuation flag is set, up to five more bytes are
                    // consumed to finish a 64-bit varint, such as a negative int64, keeping only
                    // the low 32 bits.
                    result |= (tmp = readRawByte()) << 28;
                    if (tmp < 0)
                    {
                    	// Discard upper 32 bits.
                    	for (int i = 0; i < 5; i++)
                        {
                    		if (readRawByte() >= 0) {
                    			return result;
                    		}
                        }
                    	
                    	// A varint still continuing after ten bytes in total is rejected.
                    	throw new ApiException("Malformed varint");
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Read a raw Varint from the stream.
     */
    private long readRawVarint64() throws IOException {
        // Each byte's low 7 bits are ORed in at shift 0, 7, 14 and so on; the tenth byte lands at
        // shift 63, so a varint still continuing after ten bytes is rejected.
        int shift = 0;
        long result = 0;
        while (shift < 64) {
            final byte b = readRawByte();
            result |= (long)(b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new ApiException("Malformed varint");
    }

    /**
     * Read a 32-bit little-endian integer from the stream.
     */
    private int readRawFixed32() throws IOException {
        final byte b1 = readRawByte();
        final byte b2 = readRawByte();
        final byte b3 = readRawByte();
        final byte b4 = readRawByte();
        // Bytes arrive least significant first, and masking with 0xFF stops sign extension.
        // Example: 01 00 00 80 gives 0x80000001.
        return ((b1  & 0xFF)      ) |
               ((b2  & 0xFF) <<  8) |
               ((b3  & 0xFF) << 16) |
               ((b4  & 0xFF) << 24);
    }

    /**
     * Read a 64-bit little-endian integer from the stream.
     */
    private long readRawFixed64() throws IOException {
        final byte b1 = readRawByte();
        final byte b2 = readRawByte();
        final byte b3 = readRawByte();
        final byte b4 = readRawByte();
        final byte b5 = readRawByte();
        final byte b6 = readRawByte();
        final byte b7 = readRawByte();
        final byte b8 = readRawByte();
        // Masking with 0xFFL widens each byte to long before shifting; in int arithmetic shifts of
        // 32 or more would wrap around.
        return ((b1  & 0xFFL)      ) |
               ((b2  & 0xFFL) <<  8) |
               ((b3  & 0xFFL) << 16) |
               ((b4  & 0xFFL) << 24) |
               ((b5  & 0xFFL) << 32) |
               ((b6  & 0xFFL) << 40) |
               ((b7  & 0xFFL) << 48) |
               ((b8  & 0xFFL) << 56);
    }

    /**
     * Encode and write a ProtoBuf to a byte array.
     */
	public static byte[] toBytes(ProtoMessage source) 
	{
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			// ApiException must be unchecked here, since this method declares no throws clause, so
			// a write IOException reaches callers without a checked exception.
			source.writeTo(new ProtoWriter(byteOut));
			return byteOut.toByteArray();
		}
		catch (IOException ex1)
		{
			throw new ApiException("IOException: " + ex1.getMessage());
		}
	}

	/**
	 * Read and parse a ProtoBuf from a byte array.
	 */
	public static void parseFrom(byte[] data, ProtoMessage target)
	{
		ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
		CodedInputStream in = new CodedInputStream(byteIn);
		try
		{
			// mergeFrom reads from the start of the whole array; a truncated or otherwise failing
			// read is rethrown as ApiException.
			target.mergeFrom(in);
		}
		catch (IOException ex1)
		{
			throw new ApiException("IOException: " + ex1.getMessage());
		}
	}

	/**
	 * Builds product/version.revision followed by parenthesized OS, hardware and optional brand
	 * sections, the hardware section taking the vendor from Toolkit and the model from Session.
	 */
	public static String buildUserAgent(String deviceModel)
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("GG-J2ME");
		buf.append('/');
		buf.append(AppConstants.appVersion);
		buf.append('.');
		buf.append(AppConstants.revision);
		buf.append(" (OS;Unrecognized)");
		buf.append(" (HWD;");
		buf.append(Toolkit.getVendor());
		buf.append(';');
		buf.append(Session.deviceModel());
		buf.append(')');
		
		if(deviceModel != null)
		{
			buf.append(" (BRAND;");
			// Parentheses and semicolons delimit the sections, so in the supplied model ( becomes
			// [, ) becomes ] and ; becomes a comma; for example X (Pro);2 becomes X [Pro],2.
			buf.append(deviceModel.replace('(', '[').replace(')', ']').replace(';', ','));
			buf.append(')');
		}
		
		return buf.toString();
	}

	public static void appendAttribute(StringBuffer buf, NameAttribute attr, Hashtable oidSymbols)
	{
		// The type is written as its short symbol when oidSymbols maps one, otherwise as the text
		// from getId, and the value goes through toEscapedString.
		String sym = (String)oidSymbols.get(attr.getType());
		if (sym != null)
			buf.append(sym);
		else
			buf.append(attr.getType().getId());
		
		buf.append('=');
		buf.append(toEscapedString(attr.getValue()));
	}

	public static String toEscapedString(Asn1Element value)
	{
		StringBuffer buf = new StringBuffer();
		String v;

		// Text values other than UniversalText are written as they are, with a leading # escaped
		// so it is not taken for the hex form; any other value becomes # followed by the hex of
		// its DER encoding.
		if (value instanceof Asn1Text && !(value instanceof UniversalText))
		{
			v = ((Asn1Text)value).getText();

			if ((v.length() > 0) && (v.charAt(0) == '#'))
			{
				buf.append("\\" + v);
			}
			else
			{
				buf.append(v);
			}
		}
		else
		{
			try
			{
				buf.append('#');
				v = bytesToLatin1String(HexCodec.encode(value.toPrimitive().getEncoded("DER")));
				buf.append(v);
			}
			catch (IOException e)
			{
				// A failure to encode becomes an unchecked IllegalArgumentException.
				throw new IllegalArgumentException("Other value has no encoded form");
			}
		}

		int end = buf.length();
		int index;
		// Skips the backslash and # already added for text that starts with #, so that backslash
		// is not escaped a second time. Example: text #a,b becomes \#a\,b.
		if (buf.length() >= 2 && buf.charAt(0) == '\\' && buf.charAt(1) == '#')
		{
			index = 2;
		}
		else
		{
			index = 0;
		}

		while (index != end)
		{
			// Each of the characters , " \ + = < > ; gets a backslash in front of it.
			if ((buf.charAt(index) == ',') || (buf.charAt(index) == '"')
				|| (buf.charAt(index) == '\\') || (buf.charAt(index) == '+')
				|| (buf.charAt(index) == '=') || (buf.charAt(index) == '<')
				|| (buf.charAt(index) == '>') || (buf.charAt(index) == ';'))
			{
				// After the insert, index and end both move by one, so the loop steps past the
				// escaped character and still stops at the new end.
				buf.insert(index, "\\");
				index++;
				end++;
			}

			index++;
		}

		return buf.toString();
	}

	private static String bytesToLatin1String(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		for (int i = 0; i != chars.length; i++)
		{
			// Each byte becomes the char with the same 0..255 value; hex output is ASCII, so
			// nothing is lost.
			chars[i] = (char)(bytes[i] & 0xff);
		}
		return new String(chars);
	}

	public static String normalizeName(String name)
	{
		// Only ASCII letters are lowered, after surrounding whitespace is trimmed.
		name = toLowerCase(name.trim());

		// A value starting with # is hex-decoded as an encoded object, and when that object is
		// text its trimmed, lowercased text replaces the name.
		if (name.length() > 0 && name.charAt(0) == '#')
		{
			Asn1Object decodedName = decodeName(name);

			if (decodedName instanceof Asn1Text)
			{
				name = toLowerCase(((Asn1Text)decodedName).getText().trim());
			}
		}
		
		// Collapse runs of spaces to a single one
		StringBuffer vBuf = new StringBuffer();

		if (name.length() != 0)
		{
			char	cLast = name.charAt(0);

			vBuf.append(cLast);

			for (int i = 1; i < name.length(); i++)
			{
				char	c = name.charAt(i);

				// A space is dropped only when the previous input char was also a space, because
				// cLast tracks the input rather than the output; a b with two spaces between gives
				// a b with one.
				if (!(cLast == ' ' && c == ' '))
					vBuf.append(c);

				cLast = c;
			}
		}
		
		return vBuf.toString();
	}

	private static Asn1Object decodeName(String name)
	{
		try
		{
			// The leading # is dropped before hex decoding, and a decoding IOException becomes
			// IllegalStateException.
			return Asn1Object.fromByteArray(HexCodec.decode(name.substring(1)));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("unknown encoding in name: " + e);
		}
	}

	public static KeyParams toPublicKey(PublicKeyInfo keyInfo)
		throws IOException
	{
		AlgorithmId algId = keyInfo.getAlgorithm();
		
		// The algorithm identifier is compared against the RSA, X9 DH, PKCS DH, ElGamal, DSA and
		// EC identifiers in turn, and an identifier that matches none of them throws
		// RuntimeException.
		if (algId.getOid().equals(PkcsOids.RSA_ENCRYPTION) || algId.getOid().equals(X509Oids.RSA))
		{
			RsaAsn1Key rsaKey = RsaAsn1Key.getInstance(keyInfo.parsePublicKey());
			
			return new RsaKeyParams(false, rsaKey.getModulus(), rsaKey.getExponent());
		}
		else if (algId.getOid().equals(X9Oids.DH_PUBLIC_NUMBER))
		{
			Asn1Object keyObj = keyInfo.parsePublicKey();
			DhAsn1PublicKey params;
			
			// The parsed key may already be a DhAsn1PublicKey; a bare integer is wrapped, and any
			// other type is rejected.
			if (keyObj != null && !((Object)keyObj instanceof DhAsn1PublicKey))
			{
				if (!(keyObj instanceof Asn1Integer))
				{
					throw new IllegalArgumentException("Invalid DHPublicKey: " + keyObj.getClass().getName());
				}
				params = new DhAsn1PublicKey((Asn1Integer)keyObj);
			}
			else
			{
				params = (DhAsn1PublicKey)(Object)keyObj;
			}
			
			BigNumber y = params.getY().getValue();
			DhDomainParams domain = DhDomainParams.getInstance(algId.getParameters());
			
			BigNumber p = domain.getP().getValue();
			BigNumber g = domain.getG().getValue();
			BigNumber q = domain.getQ().getValue();
			BigNumber j = null;
			// j and the validation data are optional in the domain parameters and stay null when
			// absent; the generation counter is narrowed to int.
			if (domain.getJ() != null)
			{
				j = domain.getJ().getValue();
			}
			DhValidationParams validation = null;
			DhValidationInfo val = domain.getValidationParams();
			
			if (val != null)
			{
				byte[] seed = val.getSeed().getBytes();
				BigNumber pgenCounter = val.getCounter().getValue();
				
				validation = new DhValidationParams(seed, pgenCounter.intValue());
			}
			
			return new DhPublicKeyParams(y, new DhParams(p, g, q, j, validation));
		}
		else if (algId.getOid().equals(PkcsOids.DH_KEY_AGREEMENT))
		{
			DhKeyAgreementParams val = DhKeyAgreementParams.getInstance(algId.getParameters());
			DerInteger derY = (DerInteger)keyInfo.parsePublicKey();
			BigNumber defP = val.getL();
			// A missing L parameter is passed on as length 0.
			int length = (defP == null) ? 0 : defP.intValue();
			DhParams dhSpec = new DhParams(val.getP(), val.getG(), null, length);
			
			return new DhPublicKeyParams(derY.getValue(), dhSpec);
		}
		else if (algId.getOid().equals(OiwOids.ELGAMAL))
		{
			ElGamalAsn1Params parDer = new ElGamalAsn1Params((Asn1Sequence)algId.getParameters());
			DerInteger derY = (DerInteger)keyInfo.parsePublicKey();
			
			return new ElGamalPublicKeyParams(derY.getValue(), new ElGamalParams(parDer.getP(), parDer.getG()));
		}
		else if (algId.getOid().equals(X9Oids.DSA) || algId.getOid().equals(OiwOids.DSA_WITH_SHA1))
		{
			DerInteger derY = (DerInteger)keyInfo.parsePublicKey();
			Asn1Element pDer = algId.getParameters();
			DsaParams dsaSpec = null;
			// When the algorithm carries no parameters, dsaSpec stays null rather than causing a
			// failure.
			if (pDer != null)
			{
				Asn1Object paramObj = pDer.toPrimitive();
				DsaAsn1Params dsaParams;
				
				if (paramObj != null && !((Object)paramObj instanceof DsaAsn1Params))
				{
					if (!(paramObj instanceof Asn1Sequence))
					{
						throw new IllegalArgumentException("Invalid DSAParameter: " + paramObj.getClass().getName());
					}
					dsaParams = new DsaAsn1Params((Asn1Sequence)paramObj);
				}
				else
				{
					dsaParams = (DsaAsn1Params)(Object)paramObj;
				}
				
				dsaSpec = new DsaParams(dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
			}
			
			return new DsaPublicKeyParams(derY.getValue(), dsaSpec);
		}
		else if (algId.getOid().equals(X9Oids.EC_PUBLIC_KEY))
		{
			EcCurveParams algParams;
			X962Params params = new X962Params((Asn1Object)algId.getParameters());
			// A named curve is looked up in the X9.62, SEC, TeleTrust and NIST tables in that
			// order, stopping at the first match; explicit parameters are parsed directly.
			if (params.isNamedCurve())
			{
				ObjectId curveOid = (ObjectId)params.getParameters();
				algParams = X962Curves.getByOid(curveOid);
				
				if (algParams == null)
				{
					algParams = SecCurves.getByOid(curveOid);
					
					if (algParams == null)
					{
						algParams = TeleTrustCurves.getByOid(curveOid);
						
						if (algParams == null)
						{
							algParams = NistCurves.getByOid(curveOid);
						}
					}
				}
			}
			else
			{
				algParams = EcCurveParams.getInstance(params.getParameters());
			}

			// The raw key bits are wrapped as an octet string and decoded as a point on the
			// selected curve.
			DerOctetString keyData = new DerOctetString(keyInfo.getKeyData().getBytes());
			EcPointEncoding pubKey = new EcPointEncoding(algParams.getCurve(), keyData);
			EcDomainParams spec = new EcDomainParams(algParams.getCurve(), algParams.getG(), algParams.getN(), algParams.getH(), algParams.getSeed());
			
			return new EcPublicKeyParams(pubKey.getPoint(), spec);
		}
		else
		{
			throw new RuntimeException("algorithm identifier in key not recognised");
		}
	}

	public static boolean arrayEquals(char[] a, char[] a2) 
	{
		// The same reference, including both null, is equal; one null or differing lengths is
		// unequal.
		if (a == a2) return true;
		if (a == null || a2 == null) return false;

		int length = a.length;

		if (a2.length != length) return false;

		for (int i=0; i != length; i++) if (a[i] != a2[i]) return false;

		return true;
	}

	public static boolean arrayEquals(byte[] a, byte[] a2)
	{
		if (a == a2) return true;
		if (a == null || a2 == null) return false;
		if (a.length != a2.length) return false;

		for (int i = 0; i != a.length; i++) 
			if (a[i] != a2[i]) 
				return false;

		return true;
	}

	public static boolean constantTimeEquals(byte[] a, byte[] a2)
	{
		if (a == a2) return true;
		if (a == null || a2 == null) return false;
		if (a.length != a2.length) return false;

		int i = 0;
		int j = 0;
		// ORs together the XOR of every byte pair instead of returning at the first mismatch, so
		// once lengths match the loop always covers the full length whatever the position of the
		// first difference; j stays zero only if every byte agrees.
		for (; i != a.length; i++) j |= a[i] ^ a2[i];

		return j == 0;
	}
	
	public static void fillBytes(byte[] buf, byte b)
	{
		for (int i = 0; i < buf.length; i++)
			buf[i] = b;
	}

	public static int hashBytes(byte[] data)
	{
		if(data == null) return 0;
		
		// Starts from length + 1 and folds bytes from last to first as h * 257 XOR byte, with int
		// overflow wrapping; null gives 0 and an empty array gives 1. Example: {2} gives (2 * 257)
		// ^ 2 = 512.
		int h = data.length + 1;
		
		for (int i = data.length; --i >= 0;)
			h = ((h * 257) ^ data[i]);
		
		return h;
	}

	public static int hashChars(char[] data)
	{
		if(data == null) return 0;
		
		// Same folding as hashBytes, applied to char values.
		int h = data.length + 1;
		
		for (int i = data.length; --i >= 0;)
			h = ((h * 257) ^ data[i]);
		
		return h;
	}

	public static byte[] cloneBytes(byte[] in)
	{
		// null maps to null; otherwise the copy is a new array of the same length.
		if (in == null) return null;
		byte[] copy = new byte[in.length];
		System.arraycopy(in, 0, copy, 0, in.length);
		return copy;
	}

	public static int[] cloneInts(int[] in)
	{
		if (in == null) return null;
		int[] copy = new int[in.length];
		System.arraycopy(in, 0, copy, 0, in.length);
		return copy;
	}

	public static String decodeUtf8(byte[] data)
	{
		int length = 0;
		int i = 0;
		
		// The first pass counts UTF-16 units from each lead byte so the second pass can fill an
		// exact-size array; a four-byte sequence counts twice because it needs a surrogate pair.
		while(i < data.length)
		{
			length++;
				
			if( (data[i] & 0xf0) == 0xf0)
			{
				length++;
				i += 4;
			}
			else if( (data[i] & 0xe0) == 0xe0) i += 3;
			else if( (data[i] & 0xc0) == 0xc0) i += 2;
			else i++;
		}

		char[] chars = new char[length];
		
		i = 0;
		int pos = 0;
		
		while(i < data.length)
		{
			if((data[i] & 0xf0) == 0xf0)
			{
				// The code point lies above 0xFFFF, and subtracting 0x10000 leaves 20 bits split
				// into high and low surrogates. Example: F0 9F 98 80 gives 0x1F600, cp 0xF600,
				// then D83D and DE00.
				int cp = ((data[i] & 0x03) << 18 | (data[i+1] & 0x3f) << 12
						| (data[i+2] & 0x3f) << 6 | (data[i+3] & 0x3f)) - 0x10000;
				
				chars[pos++] = (char) (0xd800 | (cp >> 10));
				chars[pos++] = (char) (0xdc00 | (cp & 0x03ff));
				i += 4;
			}
			else if((data[i] & 0xe0) == 0xe0)
			{
				// Takes 4 bits from the lead byte and 6 from each of the next two; E2 82 AC gives
				// 0x20AC.
				chars[pos++] = (char) ((data[i] & 0x0f) << 12 | (data[i+1] & 0x3f) << 6 | data[i+2] & 0x3f);
				i += 3;
			}
			else if((data[i] & 0xd0) == 0xd0)
			{
				chars[pos++] = (char) ((data[i] & 0x1f) << 6 | (data[i+1] & 0x3f));
				i += 2;
			}
			else if((data[i] & 0xc0) == 0xc0)
			{
				chars[pos++] = (char) ((data[i] & 0x1f) << 6 | (data[i+1] & 0x3f));
				i += 2;
			}
			else chars[pos++] = (char)(data[i++] & 0xff);
		}

		return new String(chars);
	}

	public static String toLowerCase(String string)
	{
		boolean changed = false;
		char[] chars = string.toCharArray();

		for (int i = 0; i != chars.length; i++)
		{
			char ch = chars[i];
			
			// Only ASCII A to Z are changed; when none are found the original string object is
			// returned.
			if ('A' <= ch && 'Z' >= ch)
			{
				changed = true;
				chars[i] = (char)(ch - 'A' + 'a');
			}
		}

		return (changed) ? new String(chars) : string;
	}
	
	public static byte[] stringToBytes(String source)
	{
		byte[] b = new byte[source.length()];
		
		for (int i = 0; i != b.length; i++)
		{
			// Only the low 8 bits of each char are kept, so chars above 0xFF lose their upper
			// bits.
			b[i] = (byte)source.charAt(i);
		}
		
		return  b;
	}

	public static String bytesToUtf8String(byte[] data)
	{
		// Each byte maps through bytesToChars to the char of the same 0..255 value, so multi-byte
		// sequences are not combined into one char.
		return new String(bytesToChars(data));
	}

	public static char[] bytesToChars(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		for (int i = 0; i != chars.length; i++)
		{
			chars[i] = (char)(bytes[i] & 0xff);
		}
		
		return chars;
	}
}
