/*
 * Builds JSON HTTP requests with the session's token and runs queued requests in order on one
 * worker thread. A handler prepares a request with prepareGet, preparePost or prepareDelete, queue
 * appends it and wakes the worker, and run sends it. Then the handler's handleResult decides
 * whether to follow q.next, take one more request from nextRequest, or stop. decodedStream and
 * utf8Reader turn a buffered reply into a UTF-8 reader, inflating it when the server says deflate,
 * and parseStatus reads result.status from it. Queued requests are sent only after start; stop
 * ends the loop and drops whatever is still pending.
 */
package renralia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class RequestDispatcher implements Runnable
{
	private Session session;
	private boolean running = false;
	private Vector pending = new Vector();

	public RequestDispatcher(Session s)
	{
		session = s;
	}

	/**
	 * The deflate flag only advertises support; decodedStream does the inflating. The
	 * Authorization value joins the IMToken scheme and session.getStatusDescription() with one
	 * space.
	 */
	public final HttpRequestBase buildRequest(String url, boolean deflateRequest, boolean authorize)
	{
		HttpRequestBase request;

		request = session.httpClient.createRequest(url);
		request.setDefaultHeader("Accept", "application/json");
		if (deflateRequest)
			request.setDefaultHeader("Accept-Encoding", "deflate");
		if (authorize)
			request.setDefaultHeader("Authorization", new StringBuffer()
				.append("IMToken ").append(session.getStatusDescription()).toString());
		return request;
	}

	// create request with some default headers
	public final HttpRequestBase newRequest(String url)
	{
		// setup default headers
		return buildRequest(url, true, true);
	}

	// buffer the response as an input stream
	public static InputStream decodedStream(HttpRequestBase request)
	{
		InputStream stream = new ByteArrayInputStream(request.getResponseBody());

		// check if response data is compressed with deflate
		String enc;

		// The header name is matched by the client and the value ignoring case; any other encoding
		// is handed back as the raw body bytes.
		if ((enc = request.getResponseHeader("Content-Encoding")) != null)
		if (enc.equalsIgnoreCase("deflate"))
		{
			stream = new InflateStream(stream, new InflateDecoder(), 1024);
		}
		return stream;
	}

	// replies are UTF-8 text, whatever the device's default encoding
	public static InputStreamReader utf8Reader(InputStream in)
	{
		try
		{
			// UnsupportedEncodingException is turned into the unchecked JsonException, so callers
			// need no throws clause.
			return new InputStreamReader(in, "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new JsonException(uee);
		}
	}

	/**
	 * Returns the integer under result.status in the top-level object, or -1 when either key is
	 * missing or reading throws a runtime exception. Example: a reply holding result with status 0
	 * gives 0. It returns as soon as status is read, leaving the rest unread.
	 */
	public static int parseStatus(InputStream is)
	{
		InputStreamReader isr = utf8Reader(is);
		JsonReader reader = new JsonReader(isr);
		String name;

		try
		{
			reader.beginObject();
			while (reader.hasNext())
			{
				if ((name = reader.nextName()).equalsIgnoreCase("result"))
				{
					reader.beginObject();
					while (reader.hasNext())
					{
						if ((name = reader.nextName()).equalsIgnoreCase("status"))
							return reader.nextInt();
						else reader.skipValue();
					}
					reader.endObject();
				}
				else reader.skipValue();
			}
			reader.endObject();
			return -1;
		}
		catch (RuntimeException e)
		{

		}
		return -1;
	}

	// build a request prepared by the handler
	protected final QueuedRequest prepareGet(RequestHandler handler, String server, String service)
	{
		String url;

		// A null service leaves the server string as it is; server "a" with service "/b" gives
		// "a/b".
		url = new StringBuffer().append(server)
			.append(service != null ? service : "").toString();
		HttpRequestBase req = buildRequest(url, true, true);
		// The handler sees the request after the default headers are set, so anything it adds sits
		// on top of them.
		handler.prepare(req);
		return QueuedRequest.get(handler, req);
	}

	protected final QueuedRequest preparePost(RequestHandler handler, String server, String service, String data)
	{
		String url;

		url = new StringBuffer().append(server)
			.append(service != null ? service : "").toString();
		HttpRequestBase req = buildRequest(url, true, true);
		handler.prepare(req);
		return QueuedRequest.post(handler, req, data);
	}

	protected final QueuedRequest prepareDelete(RequestHandler handler, String server, String service, String data)
	{
		String url;

		url = new StringBuffer().append(server)
			.append(service != null ? service : "").toString();
		HttpRequestBase req = buildRequest(url, true, true);
		handler.prepare(req);
		return QueuedRequest.delete(handler, req, data);
	}

	/**
	 * Vector's own locking covers the append; the monitor is taken only because notify must be
	 * called while holding it.
	 */
	protected final void queue(int purpose, QueuedRequest request)
	{
		request.purpose = purpose;
		pending.addElement(request);

		// free thread
		synchronized (this)
		{
			notify();
		}
	}

	/**
	 * A second call while running does nothing. The 100 ms sleep gives the worker time to start;
	 * if starting or sleeping throws, running is reset to false.
	 */
	public final void start()
	{
		if (running)
			return;
		running = true;
		Thread thr = new Thread(this);

		try
		{
			thr.start();
			Thread.sleep(100);
		}
		catch (Exception e)
		{
			running = false;
		}
	}

	/**
	 * Clearing running before notify means the woken worker sees false and leaves its loops
	 * instead of waiting again.
	 */
	public final void stop()
	{
		// stop listening for events
		running = false;

		// stop prematurely
		synchronized (this)
		{
			this.notify();
		}
	}

	/*======================================================================*
	 * Asynchronous requests manager										*
	 *======================================================================*/
	public void run()
	{
		// The worker waits only while nothing is pending, so a request queued before a wait is
		// handled at once.
		while (running)
		{
			// wait until a request is queued or the dispatcher stops
			synchronized (this)
			{
				try { if (pending.isEmpty() && running) this.wait(); }
				catch (InterruptedException e) { }
			}

			// commit any pending requests one by one, handling them in order
			while (!pending.isEmpty() && running)
			{
				// Removes the oldest request first, so requests are sent in the order they were
				// queued.
				QueuedRequest q = (QueuedRequest) pending.firstElement();
				pending.removeElementAt(0);

				// Any exception from the client or the handler drops the rest of this chain, and
				// the worker goes on with the next queued request.
				try
				{
					// One queued request can grow into a chain: each pass sends q, then the
					// handler's verdict picks the next one.
					while (q != null &&
						running)
					{
						switch (q.kind)
						{
						case 1:
							// A null body is passed on as null; otherwise getBytes encodes it with
							// the platform's default charset.
							session.httpClient.post(q.request, q.body == null ? null : q.body.getBytes());
							break;
						case 2:
							session.httpClient.fetch(q.request);
							break;
						case 3:
							session.httpClient.put(q.request, q.body == null ? null : q.body.getBytes());
							break;
						case 4:
							session.httpClient.delete(q.request, q.body == null ? null : q.body.getBytes());
							break;
						default:
							break;
						}

						// 0 follows q.next. 1 asks the handler for one more request only while q
						// is active, and marks that request inactive, so a second 1 on it ends the
						// chain. Any other value stops.
						switch (q.handler.handleResult(q))
						{
						case 0:
							q = q.next;
							break;
						case 1:
							if (q.active)
							{
								QueuedRequest next = q.handler.nextRequest();

								// mark another request as inactive as we will
								// proceed to handle the next one
								if (next != null)
									next.active = false;
								q = next;
							}
							else q = null;
							break;
						default:
							q = null;
							break;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		// Requests still queued when the dispatcher stops are discarded, not sent.
		pending.removeAllElements();
	}

}
