/*
 * Pure checks on update request input and on whether a candidate package may replace the installed
 * one.
 */
package app.talrerix.mobile;

public final class AppUpdatePolicy {
    private AppUpdatePolicy() {}

    /**
     * Accepts only a path shaped like /talrerix-<lowercase letters, digits, dots or hyphens>.apk
     * together with a 64-character lowercase hex hash; a null value fails either check.
     */
    public static boolean request(String path, String hash) {
        return path != null &&
            path.matches("/talrerix-[a-z0-9.-]+\\.apk") &&
            hash != null &&
            hash.matches("[a-f0-9]{64}");
    }

    public static boolean replacement(
        String installedPackage,
        long installedCode,
        String candidatePackage,
        long candidateCode,
        boolean signerMatches
    ) {
        // Replacement needs an installed package of app.talrerix.mobile, the same candidate package,
        // a strictly higher version code and a matching signer, so an equal code is refused.
        return "app.talrerix.mobile".equals(installedPackage) &&
            installedPackage.equals(candidatePackage) &&
            candidateCode > installedCode &&
            signerMatches;
    }
}
