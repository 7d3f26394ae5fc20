/*
 * A checked exception that carries only an error message.
 */
package renralia;

public final class GaduException extends Exception {
	public GaduException(String errmsg) {
		super(errmsg);
	}
}
