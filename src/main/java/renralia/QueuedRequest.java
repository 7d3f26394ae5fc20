/*
 * Holds one HTTP request waiting in the dispatcher's queue, together with the handler that
 * prepared it and will judge its result. The factories fix the kind code the dispatcher switches
 * on: 1 for POST, 2 for GET and 4 for DELETE.
 */
package renralia;

// a queued HTTP request and its handler
public class QueuedRequest
{
	/**
	 * Set by RequestDispatcher.queue when the request is queued.
	 */
	public int purpose = 0;
	public RequestHandler handler;
	/**
	 * The dispatcher also sends kind 3 as a PUT.
	 */
	public int kind;
	public HttpRequestBase request;
	public String body;
	public Object tag = null;

	// helper flags
	public boolean active = true;
	/**
	 * Sent next in the same chain when the handler's handleResult returns 0; null ends the chain.
	 */
	public QueuedRequest next = null;

	private QueuedRequest(RequestHandler h, int type, HttpRequestBase req, String text)
	{
		handler = h;
		kind = type;
		request = req;
		body = text;
	}

	// create requests depending on their types
	public static QueuedRequest post(RequestHandler owner, HttpRequestBase req, String text)
	{
		return new QueuedRequest(owner, 1, req, text);
	}

	public static QueuedRequest get(RequestHandler owner, HttpRequestBase req)
	{
		return new QueuedRequest(owner, 2, req, null);
	}

	public static QueuedRequest delete(RequestHandler owner, HttpRequestBase req, String text)
	{
		return new QueuedRequest(owner, 4, req, text);
	}
}
