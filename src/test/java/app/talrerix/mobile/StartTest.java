package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.webkit.WebView;

import java.lang.reflect.Field;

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
        assertTrue(webView instanceof OfflineBootstrapWebView);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof OfflineWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MediaPermissionWebChromeClient);
        // Capacitor's own load was held back and replayed once, after the clients were set.
        assertFalse(webView.canGoBack());
        assertEquals(DemoEndpoint.APP, webView.getUrl());
        assertNotNull(activity.getBridge().getPlugin("PhoneContacts"));
    }

    @Test
    public void everyResourceOfRJavaHasItsName() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            if (type == R.raw.class) continue; // the call tones are looked up by name and may be absent
            for (Field field : type.getDeclaredFields()) {
                int id = field.getInt(null);
                assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
