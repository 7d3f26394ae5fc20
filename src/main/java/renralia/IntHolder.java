package renralia;

/**
 * Integer holder with ability to set and get flags.
 */
public final class IntHolder extends UrlEncodedFlags
{
    public int value;

    public IntHolder(int value)
    {
        this.value = value;
    }

    public IntHolder(int value, int flags)
    {
        // Only this constructor passes initial flags to the superclass; the other uses its
        // no-argument constructor.
        super(flags);

        this.value = value;
    }
}
