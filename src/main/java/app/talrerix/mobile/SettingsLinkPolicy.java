/*
 * Permits each internal settings link only while active and when the current page passes
 * MediaPermissionPolicy.trusted; each method matches one exact target.
 */
package app.talrerix.mobile;

public final class SettingsLinkPolicy {

    private SettingsLinkPolicy() {}

    public static boolean allows(String target, String currentUrl, boolean active) {
        return active && "talrerix://app-settings".equals(target)
                && MediaPermissionPolicy.trusted(currentUrl);
    }

    public static boolean media(String target, String currentUrl, boolean active) {
        return active && "talrerix://media-permissions".equals(target)
                && MediaPermissionPolicy.trusted(currentUrl);
    }
}
