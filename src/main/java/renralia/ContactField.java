package renralia;

import java.util.Hashtable;

/**
 * Represents data field within contact values.
 */
public final class ContactField extends UrlEncodedFlags
{
    //Fields for import/export:
    public  int attributeId;
    /**
     * Expected to be one of the key constants; keyName() returns null for any unmapped key.
     */
    public Integer keyId;
    public  String stringValue;

    //Fields (fields keys) recognized in contact import/export:
    public static final Integer noKey               = new Integer(0);
    public static final Integer ggNumberKey         = new Integer(1);
    public static final Integer firstNameKey        = new Integer(2);
    /**
     * Non-final, unlike most keys, so reassigning it would desynchronize the already-filled
     * tables.
     */
    private static Integer lastNameKey       = new Integer(3);
    public static final Integer showNameKey         = new Integer(4);
    public static final Integer mobilePhoneKey      = new Integer(5);
    public static final Integer homePhoneKey        = new Integer(6);
    public static final Integer emailKey            = new Integer(7);
    public static final Integer wwwAddressKey     = new Integer(8);
    public static final Integer genderKey           = new Integer(9);
    public static final Integer birthKey            = new Integer(10);
    public static final Integer cityKey             = new Integer(11);
    private static Integer provinceKey       = new Integer(12);
    private static Integer userActivatedInMgKey = new Integer(13);
    public static final Integer flagFriendKey       = new Integer(14);
    /**
     * Keys are distinct Integer instances, but both tables compare with equals, so lookups by
     * numeric value still work.
     */
    public static final Integer flagIgnoredKey      = new Integer(15);
    private static Integer statusSoundTypeKey        = new Integer(16);
    private static Integer statusSoundFilenameKey    = new Integer(17);
    private static Integer messageSoundTypeKey       = new Integer(18);
    private static Integer messageSoundFilenameKey        = new Integer(19);
    public static final Integer nickNameKey             = new Integer(20);
    private static Integer avatarKey          = new Integer(21);
    private static Integer phoneKey                          = new Integer(22);
    private static Integer ggAliasKey                        = new Integer(23);
    private static Integer publicContactKey                  = new Integer(24);
    private static Integer visibleToFriendsKey               = new Integer(25);
    /**
     * noKey (0) is never put in either table: keyForName returns it for unknown names and
     * keyName() returns null for it.
     */
    public static final Integer noArchiveKey               = new Integer(26);

    //Mapping keys with names:
    private static final Hashtable keyByName =
        new Hashtable();
    private static final Hashtable nameByKey =
        new Hashtable();

    /**
     * Both tables must stay mutual inverses; a name added only to keyByName parses but exports
     * with a null name.
     */
    static
    {
        //NOTE: always when adding/deleting something in first
        //column, must do complementary operation in second column:

        keyByName.put("GGNumber", ggNumberKey); nameByKey.put(ggNumberKey, "GGNumber");
        keyByName.put("FirstName", firstNameKey); nameByKey.put(firstNameKey, "FirstName"); 
        keyByName.put("LastName", lastNameKey); nameByKey.put(lastNameKey, "LastName");
        keyByName.put("ShowName", showNameKey); nameByKey.put(showNameKey, "ShowName");
        keyByName.put("MobilePhone", mobilePhoneKey); nameByKey.put(mobilePhoneKey, "MobilePhone");
        keyByName.put("HomePhone", homePhoneKey); nameByKey.put(homePhoneKey, "HomePhone");
        keyByName.put("Email", emailKey); nameByKey.put(emailKey, "Email");
        keyByName.put("WWWAddress", wwwAddressKey); nameByKey.put(wwwAddressKey, "WWWAddress");
        keyByName.put("Gender", genderKey); nameByKey.put(genderKey, "Gender");
        keyByName.put("Birth", birthKey); nameByKey.put(birthKey, "Birth");
        keyByName.put("City", cityKey); nameByKey.put(cityKey, "City");
        keyByName.put("Province", provinceKey); nameByKey.put(provinceKey, "Province");
        keyByName.put("UserActivatedInMG", userActivatedInMgKey); nameByKey.put(userActivatedInMgKey, "UserActivatedInMG");
        keyByName.put("FlagFriend", flagFriendKey); nameByKey.put(flagFriendKey, "FlagFriend");
        keyByName.put("FlagIgnored", flagIgnoredKey); nameByKey.put(flagIgnoredKey, "FlagIgnored");
        keyByName.put("StatusSoundType", statusSoundTypeKey); nameByKey.put(statusSoundTypeKey, "StatusSoundType");
        keyByName.put("StatusSoundFilename", statusSoundFilenameKey); nameByKey.put(statusSoundFilenameKey, "StatusSoundFilename");
        keyByName.put("MessageSoundType", messageSoundTypeKey); nameByKey.put(messageSoundTypeKey, "MessageSoundType");
        keyByName.put("MessageSoundFilename", messageSoundFilenameKey); nameByKey.put(messageSoundFilenameKey, "MessageSoundFilename");
        keyByName.put("NickName", nickNameKey); nameByKey.put(nickNameKey, "NickName");
        keyByName.put("Avatar", avatarKey); nameByKey.put(avatarKey, "Avatar");
        keyByName.put("Phone", phoneKey); nameByKey.put(phoneKey, "Phone");
        keyByName.put("GGAlias", ggAliasKey); nameByKey.put(ggAliasKey, "GGAlias");
        keyByName.put("PublicContact", publicContactKey); nameByKey.put(publicContactKey, "PublicContact");
        keyByName.put("VisibleToFriends", visibleToFriendsKey); nameByKey.put(visibleToFriendsKey, "VisibleToFriends");
        keyByName.put("NoArchive", noArchiveKey); nameByKey.put(noArchiveKey, "NoArchive");
    }

    /**
     * Constructs contact field with given key id and value.
     * 
     * @param attributeId
     *        the server's attribute id of this field, 0 when it has none yet
     * @param keyId
     *        id of key, one of the key constants of this class
     * @param value
     *        string value for this field
     * 
     * @see #getStringValue()
     */
    public ContactField(int attributeId, Integer keyId, String value)
    {
        // No validation is done here: keyId may be null or unmapped, and value may be null.
        this.attributeId = attributeId;
        this.keyId = keyId;
        stringValue = value;
    }

    /**
     * Constructs contact field with given key id and value, and sets
     * given flags.
     * 
     * @param attributeId
     *        the server's attribute id of this field, 0 when it has none yet
     * @param keyId
     *        id of key, one of the key constants of this class
     * @param value
     *        string value for this field
     * @param flags
     *        flags to add to this data field
     * 
     * @see #getStringValue()
     */
    public ContactField(int attributeId, Integer keyId, String value, int flags)
    {
        this(attributeId, keyId, value);
        // Flags are added after the fields are set, on top of whatever the superclass starts with.
        addFlags(flags);
    }

    /**
     * Gets key recognized for given key name.
     * 
     * <p>If given key is not recognized, method returns {@code noKey}.
     * 
     * @param keyName
     *        must be a non-null key name (treated as case sensitive)
     * @return
     *        key (integer constant) recognized for given key name, or {@code
     *        noKey} when key isn't recognized
     */
    public static Integer keyForName(String keyName)
    {
        // Hashtable throws NullPointerException on a null name, which is why the name must be
        // non-null.
        Object object = keyByName.get(keyName);
        // For example, "Email" gives 7, while "email" gives noKey, because matching is
        // case-sensitive.
        return (object == null)? noKey: (Integer)object;
    }

    /**
     * Gets the attribute id of this field as a string.
     */
    public final String valueAsString()
    {
        // Only attributeId is used here, never stringValue, so "0" is returned for a field built only
        // from a string.
        return String.valueOf(attributeId);
    }

    /**
     * Gets key name recognized for this data.
     * 
     * @return
     *        string representing key for this contact field, or null when
     *        the key has no name
     */
    public final String keyName()
    {
        // Hashtable throws NullPointerException if keyId is null.
        return (String)nameByKey.get(keyId);
    }

    /**
     * Gets string value of this field.
     * 
     * @return
     *         string value or null
     */
    public final String getStringValue()
    {
        return stringValue;
    }

    /**
     * Parses flag type field.
     * 
     * <p>Available only for field with flag syntax that is either "1" when
     * true, or "0" when false.
     * 
     * @param defaultValue
     *        value returned when string value wasn't recognized correctly as a
     *        flag-type field
     * @return
     *        boolean value
     */
    public final boolean parseFlag(boolean defaultValue)
    {
        // Only an exact single character counts; " 1", "01" or "true" all fall through to
        // defaultValue.
        if(stringValue != null && stringValue.length() == 1)
        {
            if(stringValue.equals("1"))
            {
                return true;
            }
            if(stringValue.equals("0"))
            {
                return false;
            }
        }
        return defaultValue;
    }
}
