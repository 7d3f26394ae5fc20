package renralia;

// a queued HTTP request and its handler
public class QueuedRequest
{
	public int result = 0;
	public RequestHandler handler;
	public int kind;
	public HttpRequest2 request;
	public String body;
	public Object tag = null;

	// helper flags
	public boolean active = true;
	/**
	 * Requests chained here run one after another without going back to the queue.
	 */
	public QueuedRequest next = null;

	private QueuedRequest(RequestHandler h, int type, HttpRequest2 req, String text)
	{
		handler = h;
		kind = type;
		request = req;
		body = text;
	}

	// create requests depending on their types
	public static QueuedRequest ofWithBody(RequestHandler owner, HttpRequest2 req, String text)
	{
		return new QueuedRequest(owner, 1, req, text);
	}

	public static QueuedRequest ofPlain(RequestHandler owner, HttpRequest2 req)
	{
		return new QueuedRequest(owner, 2, req, null);
	}

	public static QueuedRequest ofOther(RequestHandler owner, HttpRequest2 req, String text)
	{
		return new QueuedRequest(owner, 4, req, text);
	}
}
