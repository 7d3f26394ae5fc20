package renralia;

/**
 * Outcome of AccountRegistrar.registerAccount. status is 0 when a response was received, 1 when
 * the request failed and 2 when the body could not be encoded or parsed; responseCode is set only
 * with status 0.
 */
public final class ProfileResult
{
	/**
	 * Check status first. responseCode, token and the error flags only carry meaning with status
	 * 0.
	 */
	public int status;
	public int responseCode;
	// result.msisdnToken of a 200 reply
	public String token;

	// Names listed in errorData of a 400 reply
	public boolean nickError;
	public boolean nameError;
	public boolean surnameError;
	public boolean passwordError;
	public boolean emailError;
	public boolean phoneError;
	public boolean cityError;
	public boolean educationError;
	public boolean professionError;
	public boolean acceptTosError;
	public boolean personalDataError;
	public boolean termsError;
	public boolean birthDayError;
	public boolean birthMonthError;
	public boolean birthYearError;

	public ProfileResult()
	{
	}
}
