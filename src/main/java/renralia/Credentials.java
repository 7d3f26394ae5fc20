/*
 * Holds a username and password pair; the constructor ignores its argument.
 */
package renralia;

final class Credentials
{
    String username;
    String password;

    Credentials(MainScreen helper)
    {
    }
}
