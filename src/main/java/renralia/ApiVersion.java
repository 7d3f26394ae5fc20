package renralia;

/** The "version" entry of the server configuration: revisions and the update page. */
public final class ApiVersion {
    /**
     * Revision strings as the server configuration gives them. url is the update page.
     */
    public String minimal;
    public String recommended;
    public String current;
    public String name;
    public String url;

    ApiVersion(ServerConfig config) {
    }
}
