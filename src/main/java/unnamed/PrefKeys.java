package unnamed;

/**
 * Keys and defaults of the preferences that the settings screen and the receiver share.
 */
public final class PrefKeys {

    private PrefKeys() {
    }

    // Key of the "scan in the background" switch in res/xml/preferences.xml.
    public static String serviceEnabledKey() {
        return "pref_service_enabled";
    }

    // On API 26 and up the switch is not shown, so the service runs unless it was turned off earlier.
    public static boolean serviceEnabledDefault() {
        return true;
    }
}
