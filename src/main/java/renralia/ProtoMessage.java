package renralia;

import java.io.IOException;

/**
 * A protobuf message: writeTo writes its fields in wire format, mergeFrom reads them.
 */
public interface ProtoMessage {

	public void writeTo(ProtoWriter out)
	throws IOException ;

	/**
	 * In the classes here, mergeFrom overwrites or appends to the current fields without clearing
	 * them first.
	 */
	public void mergeFrom(CodedInputStream in)
	throws IOException ;
}
