/*
 * Allows a tel: link to dial only from a main-frame user gesture on a trusted page, and only for a
 * plus sign, if any, and 7 to 15 digits.
 */
package app.talrerix.mobile;

public final class SimDialPolicy {
    private SimDialPolicy() {}

    public static boolean isTelephone(String value) {
        // The prefix check ignores case, while allows needs a lowercase "tel:".
        return value != null && value.regionMatches(true, 0, "tel:", 0, 4);
    }

    public static boolean allows(
        String number,
        String currentUrl,
        boolean mainFrame,
        boolean userGesture
    ) {
        return mainFrame
            && userGesture
            && MediaPermissionPolicy.trusted(currentUrl)
            && number != null
            && number.matches("tel:[+]?[0-9]{7,15}");
    }
}
