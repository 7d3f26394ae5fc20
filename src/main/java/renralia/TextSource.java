package renralia;

/**
* Object which has the ability to return a text value.
*/
public interface TextSource
{
    /**
     * Implementations return the text value.
     */
    public abstract String getText();
}
