/*
 * Tests the app shell around its WebView: the offline-aware client serving the bundled shell or
 * fetching resources, link handling, the media permission chrome client and the PhoneContacts
 * plugin. Before each test a test contacts provider is registered and the main activity is
 * launched. Each test drives the client, the chrome client or the Capacitor bridge directly. It
 * then reads back what the activity started or asked for, and the scripts it sent to the page
 * through Host.events.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startedApp() {
        // Registered before launch so the plugin reads from this test provider.
        Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Host.launch();
        webView = activity.getBridge().getWebView();
    }

    private OfflineWebViewClient client() {
        // The activity's WebView client is the offline-aware one, and tests call it directly.
        return (OfflineWebViewClient) shadowOf(webView).getWebViewClient();
    }

    /** Android's answer on the device's network: connected to the Internet or not. */
    private void online(boolean connected) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A new capabilities object starts empty; INTERNET is added only when connected, and the
        // result replaces the active network's answer.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void shellServesTheBundleFetchesTheRestAndGoesOfflineOnce() throws Exception {
        online(false);
        // With no network, the app's main-frame request is answered from the bundled shell with
        // status 200 and headers naming the shell.
        WebResourceResponse page = client().shouldInterceptRequest(webView, Host.request(DemoEndpoint.APP, true));
        assertEquals(200, page.getStatusCode());
        assertEquals("2", page.getResponseHeaders().get("X-Talrerix-Native-Shell"));
        assertEquals("talrerix-shell-20261216-1", page.getResponseHeaders().get("X-Talrerix-Native-Shell-Name"));
        String html = body(page);
        // The shell marks the page offline in a script at the very start of head and carries the
        // retry label.
        assertTrue(html.contains("<head><script>window.__talrerixNativeOffline=true;if(!(window.Capacitor"));
        assertTrue(html.contains("Повторить"));

        online(true);
        // Online, other resources are fetched and returned as the server sent them, without the
        // shell header.
        WebResourceResponse script = client().shouldInterceptRequest(webView, Host.request(DemoEndpoint.ORIGIN + "/app.js", false));
        assertEquals("window.talrerixApp=true;", body(script));
        assertNull(script.getResponseHeaders().get("X-Talrerix-Native-Shell"));

        WebResourceError lookup = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "no host"; }
        };
        // Two host-lookup errors on the app's main frame lead to exactly one new load once the
        // posted work runs, so the shell is loaded once, not once per error.
        int before = Host.loads(webView).size();
        client().onReceivedError(webView, Host.request(DemoEndpoint.APP, true), lookup);
        client().onReceivedError(webView, Host.request(DemoEndpoint.APP, true), lookup);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, Host.loads(webView).size());
    }

    @Test
    public void linksOpenTheDiallerAndSettingsAndAskForMedia() {
        // A dialable tel: link opens the dialler with the number unchanged and tells the page;
        // tel:12-34 is intercepted, but nothing is started.
        assertTrue(client().shouldOverrideUrlLoading(webView, Host.request("tel:+79991234567", true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79991234567", dial.getDataString());
        assertTrue(Host.events(activity).contains("'talrerix-sim-dial-result',{detail:{opened:true}}"));
        assertTrue(client().shouldOverrideUrlLoading(webView, Host.request("tel:12-34", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client().shouldOverrideUrlLoading(webView, Host.request("talrerix://app-settings", true)));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Host.events(activity).contains("'talrerix-settings-result',{detail:{opened:true}}"));
        assertTrue(client().shouldOverrideUrlLoading(webView, Host.request("talrerix://media-permissions", true)));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private void answer(ShadowActivity.PermissionsRequest asked, int result) {
        // The result carries one code, matching the single-permission requests below; idling runs
        // the callbacks the activity posts.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageMediaIsGrantedThroughOneAndroidPromptAndNeverElsewhere() {
        MediaPermissionWebChromeClient chrome = (MediaPermissionWebChromeClient) shadowOf(webView).getWebChromeClient();
        Host.Capture microphone = new Host.Capture(DemoEndpoint.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A microphone request from the app origin leads to one Android prompt, for RECORD_AUDIO
        // only.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Granted on the shadow app as well as in the result, so a later permission check agrees
        // with the answer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(asked, PackageManager.PERMISSION_GRANTED);
        assertTrue(microphone.granted);

        Host.Capture again = new Host.Capture(DemoEndpoint.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(again);
        // A second microphone request is granted, and the state reads granted.
        assertTrue(again.granted);
        assertEquals("granted", chrome.lastState());

        Host.Capture camera = new Host.Capture(DemoEndpoint.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);
        // Denying the camera prompt leaves the camera request ungranted.
        assertFalse(camera.granted);

        Host.Capture elsewhere = new Host.Capture("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(elsewhere);
        // A request from another origin is not granted.
        assertFalse(elsewhere.granted);
    }

    /** The page calls a Capacitor plugin method, as its bridge script posts it. */
    private void plugin(String callbackId, String method, JSONObject options) throws Exception {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", callbackId).put("pluginId", "PhoneContacts")
            .put("methodName", method).put("options", options).toString());
    }

    /** The plugin's answer to that call, as Capacitor hands it to the page. */
    private JSONObject answerTo(String callbackId) throws Exception {
        // Waits until the answer appears among the page scripts, then takes the JSON between
        // fromNative( (11 characters) and the last character of that line.
        String marker = "\"callbackId\":\"" + callbackId + "\"";
        Host.await(() -> Host.events(activity).contains(marker));
        for (String script : Host.events(activity).split("\n")) {
            if (script.contains(marker)) return new JSONObject(script.substring(script.indexOf("fromNative(") + 11, script.length() - 1));
        }
        // Reached only if no single line holds the awaited marker.
        throw new AssertionError(callbackId);
    }

    private void contact(String name, String phone, String email) {
        // The keys are the test provider's columns, not Android's contact columns.
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phone", phone);
        values.put("email", email);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    @Test
    public void contactsAreReadAfterThePromptAndChangesAreAnnouncedOnce() throws Exception {
        contact("Анна", "+79990000001", "anna@example.org");
        plugin("g1", "readGranted", new JSONObject());
        // Before any grant, readGranted answers with a PERMISSION error.
        assertEquals("PERMISSION", answerTo("g1").getJSONObject("error").getString("code"));

        // read asks for READ_CONTACTS; once it is granted, the waiting call answers with the
        // stored contact.
        plugin("r1", "read", new JSONObject());
        Host.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        JSONObject anna = answerTo("r1").getJSONObject("data").getJSONArray("contacts").getJSONObject(0);
        assertEquals("Анна", anna.getString("name"));
        assertEquals("+79990000001", anna.getString("phone"));
        assertEquals("anna@example.org", anna.getJSONArray("emails").getString(0));

        plugin("l1", "addListener", new JSONObject().put("eventName", "contactsChanged"));
        // Idling lets the listener registration finish before the contacts change.
        shadowOf(Looper.getMainLooper()).idle();
        contact("Борис", "+79990000002", "boris@example.org");
        contact("Вера", "+79990000003", "vera@example.org");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Two inserts and 300 ms of main-looper time give one announcement: splitting on the l1
        // marker yields 2 pieces.
        assertEquals(2, Host.events(activity).split("\"callbackId\":\"l1\"").length);
    }

    @Test
    public void dictationReturnsTheRecognisersText() throws Exception {
        plugin("d1", "dictate", new JSONObject());
        // dictate starts the speech recogniser for a result, and the first recognised phrase comes
        // back as text.
        Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("привет"));
        shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK,
            new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("привет", answerTo("d1").getJSONObject("data").getString("text"));
    }
}
