/*
 * Drives a launched MainActivity through its TalrerixNative bridge as the page would, with Host
 * starting the app beside the demo server and reading back the window events it dispatches. Each
 * test calls the bridge, fakes the Android side through Robolectric shadows (a started service, an
 * activity result, a broadcast, a content stream), then idles the main looper or waits with
 * Host.awaitEvent, and checks the event text. The last test shows the bridge answering empty or
 * false once the WebView holds a foreign page.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationTapOpensItsRouteForThePageToTake() {
        // The app starts without a route, and the tap arrives as a new intent: the WebView loads
        // the full URL and the route is held for the page. routeTake with a different route
        // ("#chats") returns empty and leaves it; only the exact route takes it, after which
        // routePeek is empty.
        ActivityController<MainActivity> controller = Host.launch(new Intent(Intent.ACTION_MAIN));
        String route = "#chats?notification_owner=alice&notification_chat=c1";
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(DemoEndpoint.APP + route)));
        MainActivity activity = controller.get();
        assertEquals(DemoEndpoint.APP + route, activity.getBridge().getWebView().getUrl());
        MainActivity.TalrerixNative page = Host.page(activity);
        assertEquals(route, page.routePeek());
        assertEquals("", page.routeTake("#chats"));
        assertEquals(route, page.routeTake(route));
        assertEquals("", page.routePeek());
    }

    /** Begins a main-page call on a phone whose one audio device is device; returns the page's events. */
    private String call(boolean video, int device) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The added device is the phone's only available communication device, so each test
        // chooses which audio route the call has.
        shadowOf(app.getSystemService(AudioManager.class)).addAvailableCommunicationDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(device).build(), false);
        MainActivity activity = Host.launch();
        Host.page(activity).callBegin("call-1", video);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started services without running them, so the test takes the START
        // intent and runs the service's create and startCommand itself; the result event comes
        // from other threads, hence awaitEvent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ActiveCallService.START, start.getAction());
        Robolectric.buildService(ActiveCallService.class, start).create().startCommand(0, 1);
        Host.awaitEvent(activity, "talrerix-call-result");
        return Host.events(activity);
    }

    @Test
    public void mainPageCallBeginsAndReportsItsStatus() {
        assertTrue(call(false, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).contains("{\"id\":\"call-1\",\"state\":\"confirmed\"}"));
    }

    @Test
    public void videoCallNeedsNoPrivateAudioRoute() {
        // With only the built-in speaker available, a video call is still confirmed.
        assertTrue(call(true, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).contains("{\"id\":\"call-1\",\"state\":\"confirmed\"}"));
    }

    @Test
    public void savedDocumentGoesThroughThePickerToItsDestination() throws Exception {
        MainActivity activity = Host.launch();
        MainActivity.TalrerixNative page = Host.page(activity);
        // Chunks are base64 with NO_WRAP; "hello" is exactly the declared 5 bytes, so finish
        // succeeds and the picker is launched on the main looper with the file name as title. The
        // stream for the chosen URI is registered before RESULT_OK is sent, and the save result is
        // awaited before the bytes are read.
        String token = page.saveBegin("note.txt", "text/plain", 5);
        assertTrue(page.saveAppend(token, Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        assertTrue(page.saveFinish(token));
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("note.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri destination = Uri.parse("content://documents/note.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(destination, written);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(destination));
        Host.awaitEvent(activity, "talrerix-save-result");
        assertEquals("hello", written.toString("UTF-8"));
        assertTrue(Host.events(activity).contains("\"status\":\"saved\""));
        assertTrue(page.openSaved(token));
    }

    @Test
    public void smsCodeComesFromTheRetrieversBroadcast() {
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        MainActivity activity = Host.launch();
        String attempt = "0123456789abcdef0123456789abcdef";
        assertTrue(Host.page(activity).smsStart(attempt));
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // The message carries the attempt on its T: line and the demo hash last; the event reports
        // only the digits as the code.
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE,
            "<#> TALRERIX: 4821. Вход. 90 сек.\nT:" + attempt + "\n" + BuildConfig.TALRERIX_DEMO_SMS_HASH);
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.events(activity).contains("\"state\":\"code\",\"code\":\"4821\""));
    }

    @Test
    public void networkCheckIsAnsweredByTheServer() {
        MainActivity activity = Host.launch();
        // The check runs off the main thread, and its category comes from the demo server's reply.
        Host.page(activity).networkCheck();
        Host.awaitEvent(activity, "talrerix-network-result");
        assertTrue(Host.events(activity).contains("\"category\":\"reachable\""));
    }

    @Test
    public void diagnosticsJoinTheRecordWithServicesMediaAndSession() throws Exception {
        MainActivity activity = Host.launch();
        // Signing in stores the session cookie, so accessCookie is true; nothing has asked for
        // capture in this fresh process, so the media permission reads not-requested.
        Host.signIn("alice");
        JSONObject diagnostics = new JSONObject(Host.page(activity).deliveryDiagnostics());
        assertTrue(diagnostics.getBoolean("accessCookie"));
        assertEquals("not-requested", diagnostics.getString("mediaPermission"));
        assertTrue(diagnostics.has("pushServiceStatus"));
    }

    @Test
    public void untrustedPageIsRefused() {
        // The app is launched with a pending route, so routePeek returning empty shows the foreign
        // page is refused it, not that none was held.
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_VIEW,
            Uri.parse(DemoEndpoint.APP + "#chats?notification_owner=alice&notification_chat=c1"))).get();
        activity.getBridge().getWebView().loadUrl("https://elsewhere.example/app");
        MainActivity.TalrerixNative page = Host.page(activity);
        assertEquals("", page.saveBegin("note.txt", "text/plain", 5));
        assertEquals("", page.routePeek());
        assertEquals("", page.deliveryDiagnostics());
        assertFalse(page.smsStart("0123456789abcdef0123456789abcdef"));
    }
}
