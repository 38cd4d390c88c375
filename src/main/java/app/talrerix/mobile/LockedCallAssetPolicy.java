/*
 * Checks URLs and permission requests for the locked-call WebView page. A shared parser accepts
 * only https on appassets.androidplatform.net with no port, user info, query or fragment. origin,
 * asset and document add path rules on top, and media combines them to decide a WebView capture
 * request.
 */
package app.talrerix.mobile;

import android.webkit.PermissionRequest;

import java.net.URI;

// Медиа разрешается только локальной странице звонка с HTTPS asset-хоста;
// query, fragment и произвольные пути отклоняются.
public final class LockedCallAssetPolicy {
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public static final String DOCUMENT = ORIGIN + "/locked-call/index.html";

    private LockedCallAssetPolicy() {
    }

    /**
     * Any parse failure, including null input, yields null.
     */
    private static URI uri(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())
                    || uri.getPort() != -1 || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean origin(String value) {
        URI uri = uri(value);
        return uri != null && (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
    }

    public static String asset(String value) {
        URI uri = uri(value);
        if (uri == null) return null;
        String path = uri.getRawPath();
        if (!"/locked-call/index.html".equals(path)
                && !"/locked-call/call.js".equals(path)
                && !"/locked-call/call.css".equals(path)
                && !"/locked-call/avatar.js".equals(path)) return null;
        // Drops the leading slash, so "/locked-call/call.js" becomes "locked-call/call.js".
        return path.substring(1);
    }

    public static boolean document(String value) {
        return "locked-call/index.html".equals(asset(value));
    }

    public static boolean media(String origin, String page, String[] resources,
                                String kind, boolean sameProcess) {
        // The request must come from the same process, from the locked-call document page, name
        // one or two resources, and have a kind of audio or video.
        if (!sameProcess || !origin(origin) || !document(page)
                || resources == null || resources.length < 1 || resources.length > 2
                || (!"audio".equals(kind) && !"video".equals(kind))) return false;
        // Audio capture is allowed for either kind, and video capture only when the kind is video.
        // Any other resource rejects the whole request; for example, kind audio with audio and
        // video capture returns false.
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                        || !"video".equals(kind))) return false;
        }
        return true;
    }
}
