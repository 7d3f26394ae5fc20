package renralia;

/**
 * A data record made up of an id, a kind byte and its raw bytes.
 */
final class Record
{
    short id;
    byte[] data;
    byte kind;
}
