package renralia;

/**
 * The account form AccountRegistrar.registerAccount posts; the fields keep its parameter names.
 */
public final class ProfileData
{
	public String nick;
	public String name;
	public String surname;
	public String password;
	public String email;
	public String phone;
	public String city;
	public String education;
	public String profession;

	/**
	 * The birth date is three separate numbers. Nothing here checks their ranges, e.g. day 31 in
	 * month 2.
	 */
	public int birthDay;
	public int birthMonth;
	public int birthYear;

	public boolean enableAol;
	// true sends gender 2 (male), false 1
	public boolean gender;
	// true sends labelType 1, false 2
	public boolean labelType;
	public boolean acceptTos;
	public boolean personalDataAnalyzing;
	public boolean termsCommercial;

	public ProfileData()
	{
	}
}
