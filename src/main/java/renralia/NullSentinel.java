package renralia;

/*** Package-private class used as sentinel for a null value; equal to null and to itself. ***/
final class NullSentinel
{
    private NullSentinel()
    {
    }

    // Package-visible entry to the private constructor; the argument is ignored.
    NullSentinel(byte unused)
    {
        this();
    }

    public final boolean equals(Object object)
    {
        // Equality is deliberately asymmetric: null.equals is impossible, and other objects won't
        // treat this as equal.
        return object == null || object == this;
    }

    public final String toString()
    {
        return "null";
    }
}
