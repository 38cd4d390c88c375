package app.talrerix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: brings up the server replacement, launches MainActivity in its host,
 * Robolectric, as Android's launcher would, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Host.launch();
        WebView webView = activity.getBridge().getWebView();
        List<String> plugins = new ArrayList<>();
        for (String id : new String[] {"PhoneContacts", "WebView", "CapacitorCookies", "CapacitorHttp"}) {
            if (activity.getBridge().getPlugin(id) != null) plugins.add(id);
        }
        List<String> methods = new ArrayList<>();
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
    }
}
