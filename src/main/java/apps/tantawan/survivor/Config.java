package apps.tantawan.survivor;

/**
 * The root address that every API and image URL in the app is built on.
 */
public class Config {

    // The admin panel stand-in on this machine (stubs/admin-panel).
    public static final String ADMIN_PANEL_URL = "http://localhost:8089";
}
