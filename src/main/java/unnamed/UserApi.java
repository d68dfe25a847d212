package unnamed;

/**
 * A user API named in config.xml's &lt;apis&gt;: scripts call "Id.method" through
 * AppPlatform.callUserApi, which hands "method" and the arguments to this.
 */
public interface UserApi {
    /**
     * method is the part after the dot in "Id.method".
     */
    Object callUserApi(String method, Object[] args);
}
