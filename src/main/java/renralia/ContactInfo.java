/*
 * Holds the contact values that lookupContactInfo fills in; unset fields stay null.
 */
package renralia;

public final class ContactInfo
{
   public String mobile;
   public String mobileInfo;
   public String email;
}
