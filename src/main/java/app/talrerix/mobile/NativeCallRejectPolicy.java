package app.talrerix.mobile;

/** Checks required before the native call screen may reject a call. */
public final class NativeCallRejectPolicy {
    private NativeCallRejectPolicy() {}

    /**
     * Returns the single "__Host-talrerix=value" pair from a Cookie header, or null. For example,
     * "a=1; __Host-talrerix=xyz" gives "__Host-talrerix=xyz".
     */
    public static String sessionCookie(String cookieHeader) {
        if (cookieHeader == null || cookieHeader.length() > 32_768) return null;
        String match = null;
        for (String entry : cookieHeader.split(";")) {
            String cookie = entry.trim();
            if (!cookie.startsWith("__Host-talrerix=")) continue;
            // There must be exactly one value; duplicates are rejected rather than choosing one.
            if (match != null || cookie.length() <= 16 || cookie.length() >= 4_096) return null;
            for (int i = 16; i < cookie.length(); i++) {
                char c = cookie.charAt(i);
                // The value may hold only printable ASCII without space, double quote, comma or
                // backslash.
                if (c < 0x21 || c > 0x7e || c == '"' || c == ',' || c == '\\') return null;
            }
            match = cookie;
        }
        return match;
    }

    public static boolean validOwner(String value) {
        // 1 to 200 characters of letters, digits, '-' and '_'.
        return value != null && value.matches("[-A-Za-z0-9_]{1,200}");
    }

    public static boolean canReject(String user, String callee, String status) {
        return validOwner(user)
            && user.equals(callee)
            && "ringing".equals(status);
    }

    public static boolean confirmed(
        String expectedId,
        String user,
        String responseId,
        String callee,
        String status
    ) {
        // The server reply must name the same call id (1 to 100 safe characters) with this account
        // as callee and status "rejected".
        return expectedId != null
            && expectedId.matches("[-A-Za-z0-9_]{1,100}")
            && expectedId.equals(responseId)
            && validOwner(user)
            && user.equals(callee)
            && "rejected".equals(status);
    }
}
