package renralia;

/**
 * Handler callbacks run on the dispatcher thread.
 */
public interface RequestHandler
{
	void prepare(HttpRequest2 next);
	int handleResult(QueuedRequest result);
	QueuedRequest nextRequest();
}
