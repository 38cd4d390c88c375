package app.talrerix.mobile;

import java.net.URI;

/** The one origin the app talks to, as BuildConfig names it, and the app page on it. */
public final class DemoEndpoint {
    public static final String ORIGIN = BuildConfig.TALRERIX_DEMO_ORIGIN;
    public static final String HOST = URI.create(ORIGIN).getHost();
    public static final String APP = ORIGIN + "/app";

    private DemoEndpoint() {}
}
