/*
 * Robolectric tests of the app's start-up. The first launches MainActivity and checks that the
 * bridge's WebView and its two clients are the app's own classes, that exactly one load reached
 * the WebView, and that the PhoneContacts plugin is registered. The second drives
 * OfflineBootstrapWebView directly: loads made before completeInitialization are held back, and a
 * saved state, if any, decides whether the restored page stays, is replaced or is dropped. The
 * third checks that every id in R maps back to its field's type and name.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheStartPageThroughTheAppsWebViewAndClients() {
        MainActivity activity = Host.launch();
        WebView webView = activity.getBridge().getWebView();
        // The bridge must hand out the app's subclass, since only that subclass holds back loads
        // until its clients are set.
        assertTrue(webView instanceof OfflineBootstrapWebView);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof OfflineWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MediaPermissionWebChromeClient);
        // Capacitor's own load was held back and replayed once, after the clients were set.
        assertEquals(List.of(DemoEndpoint.APP), Host.loads(webView));
        // A null here would mean the bridge never registered a plugin under that name.
        assertNotNull(activity.getBridge().getPlugin("PhoneContacts"));
    }

    /** A WebView state as Robolectric's WebView saves it: its history and position. */
    private static Bundle saved(String url) {
        Bundle state = new Bundle();
        // These are the keys the shadow reads back on restore, and index 0 makes the single URL
        // the current page.
        state.putStringArrayList("ShadowWebView.History", new ArrayList<>(List.of(url)));
        state.putInt("ShadowWebView.HistoryIndex", 0);
        return state;
    }

    @Test
    public void firstLoadWaitsForInitializationAndRestoredPagesFollowThePolicy() {
        OfflineBootstrapWebView fresh = new OfflineBootstrapWebView(RuntimeEnvironment.getApplication(), null);
        fresh.loadUrl(DemoEndpoint.ORIGIN + "/login");
        fresh.loadUrl(DemoEndpoint.APP, Map.of("X-Talrerix-Start", "1"));
        // Neither the login load nor the app load reaches the WebView before initialization
        // completes.
        assertTrue(Host.loads(fresh).isEmpty());
        fresh.completeInitialization();
        // Completing without a bundle replays one held load, the later app URL; the earlier login
        // load is dropped, so the list has one entry.
        assertEquals(List.of(DemoEndpoint.APP), Host.loads(fresh));
        // The headers given with the held load travel with its replay.
        assertEquals(Map.of("X-Talrerix-Start", "1"), shadowOf(fresh).getLastAdditionalHttpHeaders());

        OfflineBootstrapWebView kept = new OfflineBootstrapWebView(RuntimeEnvironment.getApplication(), null);
        kept.loadUrl(DemoEndpoint.APP);
        kept.completeInitialization(saved(DemoEndpoint.APP + "#dating"));
        // A restored app page is kept as it is, fragment included, so nothing is loaded.
        assertTrue(Host.loads(kept).isEmpty());
        assertEquals(DemoEndpoint.APP + "#dating", kept.getUrl());

        OfflineBootstrapWebView replaced = new OfflineBootstrapWebView(RuntimeEnvironment.getApplication(), null);
        replaced.loadUrl(DemoEndpoint.APP);
        replaced.completeInitialization(saved(DemoEndpoint.ORIGIN + "/login"));
        // A restored login page on the app's own origin is replaced by the app URL with the #chats
        // fragment, not by the held plain app URL.
        assertEquals(List.of(DemoEndpoint.APP + "#chats"), Host.loads(replaced));

        OfflineBootstrapWebView foreign = new OfflineBootstrapWebView(RuntimeEnvironment.getApplication(), null);
        foreign.loadUrl(DemoEndpoint.APP);
        foreign.completeInitialization(saved("https://elsewhere.example/app"));
        // A restored page on another host is discarded, and the held app load is replayed
        // unchanged.
        assertEquals(List.of(DemoEndpoint.APP), Host.loads(foreign));
    }

    @Test
    public void everyResourceOfRJavaHasItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type == R.raw.class) continue; // the call tones are looked up by name and may be absent
            for (Field field : type.getDeclaredFields()) {
                // Each R field is a static int id, so it is read with a null receiver.
                int id = field.getInt(null);
                // The field name is the failure message, so a mismatch names the resource.
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource names may contain dots, which become underscores in R field names, so
                // the entry name is mapped the same way before comparing.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
