/*
 * Decides which web pages may ask for capture and which Android permissions a capture request
 * needs. trusted accepts only https URLs on DemoEndpoint.HOST at the default port. The permission
 * helpers translate WebView resource names into Android permissions and return null for anything
 * unrecognized.
 */
package app.talrerix.mobile;

import android.Manifest;

import java.net.URI;
import java.util.LinkedHashSet;

public final class MediaPermissionPolicy {
    public static final String AUDIO = "android.webkit.resource.AUDIO_CAPTURE";
    public static final String VIDEO = "android.webkit.resource.VIDEO_CAPTURE";

    private MediaPermissionPolicy() {}

    /**
     * Rejects any user info and any explicit port other than 443. For example, https on the host
     * with port 8443 fails, while port 443 or no port passes. Null or unparsable input is caught
     * and reported as untrusted.
     */
    public static boolean trusted(String url) {
        try {
            URI uri = new URI(url);
            int port = uri.getPort();
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                DemoEndpoint.HOST.equalsIgnoreCase(uri.getHost()) &&
                uri.getRawUserInfo() == null &&
                (port == -1 || port == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String[] permissionsForKind(String kind) {
        // Maps a call media kind to the Android runtime permissions it needs.
        if (kind == null) return null;
        return switch (kind) {
            case "microphone" -> permissions(new String[] { AUDIO });
            case "camera" -> permissions(new String[] { VIDEO });
            case "both" -> permissions(new String[] { AUDIO, VIDEO });
            default -> null;
        };
    }

    /**
     * Returns null instead of a partial list when any entry is null or unknown, so a request
     * mixing audio with another resource is refused as a whole. Duplicates collapse in first-seen
     * order: AUDIO, VIDEO, AUDIO yields RECORD_AUDIO then CAMERA.
     */
    public static String[] permissions(String[] resources) {
        if (resources == null || resources.length == 0) return null;
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String resource : resources) {
            if (resource == null) return null;
            switch (resource) {
                case AUDIO -> result.add(Manifest.permission.RECORD_AUDIO);
                case VIDEO -> result.add(Manifest.permission.CAMERA);
                default -> { return null; }
            }
        }
        return result.toArray(new String[0]);
    }
}
