/*
 * Runs as one Robolectric test that acts as a launcher. It starts MainActivity through Host, then
 * reads the running bridge: its plugins, its clients, its loaded URL, and by reflection every
 * annotated TalrerixNative method. It then plays the other users against DemoServer. Alice signs
 * in, FCM delivers a token and the page call binds it, bob rings her, and the invite is delivered.
 * The run ends by reading the notification that the app posted.
 */
package app.talrerix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.talrerix.server.DemoServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: brings up the server replacement, launches MainActivity in its host,
 * Robolectric, as Android's launcher would, seeds what other people do (an account, a call that
 * rings it) and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front because the run finishes by reading the call notification the app
        // posts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Host.launch();
        WebView webView = activity.getBridge().getWebView();
        List<String> plugins = new ArrayList<>();
        // Only the ids the bridge actually resolves are printed.
        for (String id : new String[] {"PhoneContacts", "WebView", "CapacitorCookies", "CapacitorHttp"}) {
            if (activity.getBridge().getPlugin(id) != null) plugins.add(id);
        }
        List<String> methods = new ArrayList<>();
        // getDeclaredMethods returns methods in no fixed order, so the printed list may be
        // reordered between runs.
        for (Method method : MainActivity.TalrerixNative.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) methods.add(method.getName());
        }
        System.out.println("TALRERIX started");
        System.out.println("  server replacement: " + DemoEndpoint.ORIGIN + " on 127.0.0.1:443");
        System.out.println("  activity:           " + activity.getClass().getName() + ", " + activity.getLifecycle().getCurrentState());
        System.out.println("  web view:           " + webView.getClass().getName());
        System.out.println("  page loaded:        " + webView.getUrl());
        System.out.println("  clients:            " + shadowOf(webView).getWebViewClient().getClass().getSimpleName()
            + ", " + shadowOf(webView).getWebChromeClient().getClass().getSimpleName());
        System.out.println("  plugins:            " + plugins);
        System.out.println("  TalrerixNative:     " + methods);
        System.out.println("  network check:      " + NetworkConnectionProbe.check());

        // What the other people do: alice signs in and her page binds the device's push token; bob
        // calls her, and the server sends the invite through FCM.
        DemoServer server = Host.server();
        Host.signIn("alice");
        // A fixed token, "start-token:" followed by 50 zeros, used for FCM and for the binding
        // alike.
        String token = "start-token:" + "0".repeat(50);
        // Hands the token to the messaging service as FCM would, before the server issues a
        // receipt for it.
        Robolectric.buildService(TalrerixMessagingService.class).create().get().onNewToken(token);
        JSONObject receipt = server.receipt("alice", "FCM", token);
        // Binds through the same page method the web app calls, using the binding and expiry from
        // the server's receipt.
        Host.page(activity).pushBind("FCM", receipt.getString("binding"), "alice", receipt.getLong("expires"), token);
        String call = server.ring("bob", "alice", "audio");
        Host.deliver(Host.invite(call, "audio"));
        // Call notifications are posted with the tag "call:" plus the call id and the id 1; null
        // prints "none".
        Notification ringing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("call:" + call, 1);
        System.out.println("  bob calls alice:    " + call + ", " + server.status(call) + "; notification "
            + (ringing == null ? "none" : ringing.extras.getString(Notification.EXTRA_TITLE) + " · "
            + ringing.extras.getString(Notification.EXTRA_TEXT)));
    }
}
