/*
 * Small checks used for demo pairing: detecting the access cookie and choosing the start page.
 */
package app.talrerix.mobile;

public final class DemoPairingPolicy {
    private DemoPairingPolicy() {}

    public static boolean hasAccessCookie(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String piece : cookieHeader.split(";")) {
            String cookie = piece.trim();
            // "__Host-talrerix=" is 16 characters, so the length test needs a value of at least 3
            // characters; for example, "__Host-talrerix=abc" at 19 characters passes.
            if (
                cookie.startsWith("__Host-talrerix=") &&
                cookie.length() > 18 &&
                cookie.length() <= 4096
            ) return true;
        }
        return false;
    }

    /**
     * The persisted page is ignored, and the result is always DemoEndpoint.APP.
     */
    public static String startPage(String persistedPage) {
        return DemoEndpoint.APP;
    }
}
