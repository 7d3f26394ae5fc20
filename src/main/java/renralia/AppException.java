/*
 * Checked exception type that carries an optional detail message.
 */
package renralia;

public final class AppException extends Exception
{
    public AppException(){super();}
    public AppException(String msg){super(msg);}
}
