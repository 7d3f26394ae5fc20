package renralia;

import java.io.IOException;

/**
 * Callbacks for event and error replies.
 */
public interface ResponseHandler {

	public void handleEvent(ProtoWriter out)
	throws IOException ;

	public void handleError(CodedInputStream in)
	throws IOException ;
}
