/*
 * Callback contract the dispatcher uses to prepare, judge and chain requests.
 */
package renralia;

public interface RequestHandler
{
	void prepare(HttpRequestBase next);
	int handleResult(QueuedRequest result);
	QueuedRequest nextRequest();
}
