package renralia;

/**
 * One person of the public directory, as PersonClient reads it from the persons JSON and sends it
 * back with updatePerson. The fields keep the wire names.
 */
public final class PersonInfo
{
	// "id" (also "uin", "_uin"), kept as text
	public String id;
	public String nick;
	// "name" and "surname"
	public String firstName;
	public String lastName;
	public String city;
	public String wwwUrl;
	public String label;
	// ISO date
	public String birth;
	public String education;
	public String profession;
	// 0 unspecified, 0x01 female, 0x02 male
	public int gender;
	// properties.bot
	public boolean bot;
	// labelSrc "1": the label shows the nick
	public boolean labelSrc;

	// Read for the own profile; the directory reply does not fill them.
	public String email;
	public String phone;
	/**
	 * Fields that are not filled keep Java defaults: null, 0 and false. For gender, 0 means
	 * unspecified.
	 */
	public int status;

	public PersonInfo()
	{
	}
}
