package app.talrerix.mobile;

import java.net.URI;

/** Decides whether a trusted page restored with the activity is kept. */
public final class AppRestorePolicy {
    private AppRestorePolicy() {}

    /**
     * Only the app page itself (any route in its fragment) is kept; other trusted pages are
     * replaced by the chats screen. A malformed URL is not kept.
     */
    public static boolean keep(String url) {
        try {
            return "/app".equals(new URI(url).getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }
}
