package app.talrerix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.talrerix.server.DemoServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android would, beside the server replacement, and drives it as the page does. */
final class Host {
    private Host() {}

    static DemoServer server() {
        try {
            return DemoServer.start();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** A new process for each test: the app's per-process state starts empty. */
    static void reset() {
        server();
        ReflectionHelpers.setStaticField(PushRefreshRuntime.class, "state", null);
        ReflectionHelpers.setStaticField(PushRefreshRuntime.class, "reserveState", null);
        ReflectionHelpers.setStaticField(ReservePushAccess.class, "adapter", null);
        ReflectionHelpers.setStaticField(IncomingNotifications.class, "restored", false);
        ReflectionHelpers.<IncomingEventLedger>getStaticField(IncomingNotifications.class, "ledger")
            .restore(null, System.currentTimeMillis());
        ReflectionHelpers.<Map<?, ?>>getStaticField(DiagnosticProbeReceiver.class, "seen").clear();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        reset();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The release check that resume starts posts its answer here, not into the next test's start.
        join("talrerix-release-check");
        return controller;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** Signs the account in on the server and keeps its session cookie, as the page's sign-in does. */
    static String signIn(String account) {
        String session = server().signIn(account);
        CookieManager.getInstance().setCookie(DemoEndpoint.ORIGIN, "__Host-talrerix=" + session);
        return session;
    }

    /** A push the server sends to alice's device through the provider. */
    static Map<String, String> push(String provider, String type, String id, long lifetime) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("event_id", id);
        data.put("expires", String.valueOf(System.currentTimeMillis() + lifetime));
        data.put("notification_owner", "alice");
        data.put("notification_binding", server().deliveryBinding("alice", provider));
        return data;
    }

    static Map<String, String> invite(String callId, String mode) throws Exception {
        Map<String, String> data = push("FCM", "call_invite", callId, 60_000);
        data.put("mode", mode);
        data.put("caller", "bob");
        return data;
    }

    /** Delivers an FCM push to the app as Firebase does: off the main thread, where the invite check may use the network. */
    static void deliver(Map<String, String> data) throws InterruptedException {
        Thread delivery = new Thread(() -> IncomingPushReceiver.receive(RuntimeEnvironment.getApplication(), data,
            PushRefreshState.Provider.FCM, 1, 1));
        delivery.start();
        delivery.join();
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static MainActivity.TalrerixNative page(MainActivity activity) {
        return (MainActivity.TalrerixNative) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("TalrerixNative");
    }

    /** The pages the WebView loaded, in order. */
    static List<String> loads(WebView webView) {
        return ((ShadowPageWebView) Shadow.extract(webView)).loads;
    }

    /** The window events the app sent the page so far, as the scripts that dispatched them. */
    static String events(WebView webView) {
        return String.join("\n", ((ShadowPageWebView) Shadow.extract(webView)).scripts);
    }

    static String events(MainActivity activity) {
        return events(activity.getBridge().getWebView());
    }

    /** The detail of the last window event of that name the app sent the page. */
    static JSONObject detail(MainActivity activity, String name) throws Exception {
        String found = null;
        for (String script : ((ShadowPageWebView) Shadow.extract(activity.getBridge().getWebView())).scripts) {
            if (script.contains("CustomEvent('" + name + "'")) found = script;
        }
        return new JSONObject(found.substring(found.indexOf("{detail:") + 8, found.length() - 3));
    }

    /** Runs the main looper until an event with this text has been sent. */
    static void awaitEvent(MainActivity activity, String text) {
        await(() -> events(activity).contains(text));
    }

    /** Waits for the app's threads of that name, so that none of them outlives its test. */
    static void join(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().equals(name)) continue;
            try {
                thread.join(15_000);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** A capture request from a page, as the WebView hands it to the chrome client. */
    static final class Capture extends PermissionRequest {
        private final String origin;
        private final String resource;
        Boolean granted;

        Capture(String origin, String resource) {
            this.origin = origin;
            this.resource = resource;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {resource}; }
        @Override public void grant(String[] resources) { granted = true; }
        @Override public void deny() { granted = false; }
    }
}
