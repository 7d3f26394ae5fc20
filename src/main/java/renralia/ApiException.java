/*
 * Unchecked exception with an optional detail message, so callers need not declare it.
 */
package renralia;

public final class ApiException extends RuntimeException
{

	public ApiException(String detail) { super(detail); }
	public ApiException() { }
}
