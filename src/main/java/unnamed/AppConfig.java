package unnamed;

/**
 * Application id sent as appid/src with mail, upload and sign-in requests.
 */
public final class AppConfig {
    /**
     * The field is public and not final, so it can be changed before requests are built.
     */
    public static String appId = "APPID_PLACEHOLDER";
}
