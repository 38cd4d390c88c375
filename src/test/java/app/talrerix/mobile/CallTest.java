/*
 * Drives whole call flows against DemoServer through Host. Before each test the state is reset,
 * permissions and two audio devices are added, and alice signs in and binds an FCM token. Each
 * call then arrives as a pushed invite, and its notification intent opens IncomingCallActivity.
 * answered() takes a call through the bundled lock-screen page and its TalrerixIncoming bridge up
 * to "active". The tests then check speaker, end, heartbeat, video upgrade and restart from that
 * state. Page replies are read back from the scripts recorded by Host.events.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import app.talrerix.server.DemoServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The same token is given to the runtime and to the server's receipt, so the binding matches
     * it.
     */
    private static final String TOKEN = "fcm-token:" + "e".repeat(60);
    /**
     * An answer SDP, sent as the accept and restart answers.
     */
    private static final String SDP = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=answer\r\nt=0 0\r\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DemoServer server = Host.server();
    private ShadowNotificationManager notifications;

    /** Alice's device is bound for FCM and signed in; the calls that ring her arrive as pushes. */
    @Before
    public void boundDevice() throws Exception {
        // Resets the state Host keeps, so earlier tests leave nothing behind.
        Host.reset();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA);
        // Both an earpiece and a speaker are offered, so the speaker test has a device to switch
        // to.
        for (int device : new int[] {AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER}) {
            shadowOf(app.getSystemService(AudioManager.class)).addAvailableCommunicationDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(device).build(), false);
        }
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Host.signIn("alice");
        // The token arrives first; bind then uses the binding and expiry from the server's receipt
        // for it.
        PushRefreshRuntime.tokenChanged(app, TOKEN);
        JSONObject receipt = server.receipt("alice", "FCM", TOKEN);
        assertTrue(PushRefreshRuntime.bind(app, PushRefreshState.Provider.FCM, receipt.getString("binding"), "alice",
            receipt.getLong("expires"), TOKEN));
    }

    /** Bob calls alice; returns the intent of the ringing notification. */
    private Intent ringing(String callId) throws Exception {
        Host.deliver(Host.invite(callId, "audio"));
        // The saved content intent is the one a tap would send; it opens the call screen.
        return shadowOf(notifications.getNotification("call:" + callId, 1).contentIntent).getSavedIntent();
    }

    private static ViewGroup screen(IncomingCallActivity activity) {
        // The screen is the first child of the content view. The tests use its children as 0 for
        // the caller text, 1 for answer and 2 for reject.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The reply the pane's page got for request id. */
    private static JSONObject reply(WebView page, String id) throws Exception {
        // Matches the start of the reply script for this id, such as receive({"id":"r1".
        String marker = "receive({\"id\":\"" + id + "\"";
        Host.await(() -> Host.events(page).contains(marker));
        for (String script : Host.events(page).split("\n")) {
            // Cuts from after "receive(", 8 characters, up to the final ")". So
            // receive({"id":"r1","data":{}}) yields {"id":"r1","data":{}}.
            if (script.contains(marker)) return new JSONObject(script.substring(script.indexOf("receive(") + 8, script.length() - 1));
        }
        // Reached only if the awaited marker sits in no single line.
        throw new AssertionError(id);
    }

    @Test
    public void inviteOpensTheCallScreenAndAVolumeKeySilencesIt() throws Exception {
        String callId = server.ring("bob", "alice", "audio");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, ringing(callId)).setup().get();
        assertFalse(activity.isFinishing());
        assertTrue(((TextView) screen(activity).getChildAt(0)).getText().toString().startsWith("bob"));
        // A volume key is consumed and removes the ringing notification.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertNull(notifications.getNotification("call:" + callId, 1));

        // An intent whose nonce no longer matches the invite makes the screen finish at once.
        Intent stale = ringing(server.ring("bob", "alice", "audio")).putExtra("invite_nonce", "stale");
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, stale).setup().get().isFinishing());
    }

    @Test
    public void rejectIsConfirmedByTheServerOnlyWhileTheCallRings() throws Exception {
        String callId = server.ring("bob", "alice", "audio");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, ringing(callId)).setup().get();
        // The reject button; the activity finishes only after the server confirms.
        screen(activity).getChildAt(2).performClick();
        Host.await(activity::isFinishing);
        assertEquals("rejected", server.status(callId));

        String hungUp = server.ring("bob", "alice", "audio");
        IncomingCallActivity late = Robolectric.buildActivity(IncomingCallActivity.class, ringing(hungUp)).setup().get();
        // The call ends before the reject reaches the server, so no confirmation comes: the button
        // is enabled again and the screen stays.
        server.hangUp(hungUp);
        screen(late).getChildAt(2).performClick();
        Host.await(() -> screen(late).getChildAt(2).isEnabled());
        assertFalse(late.isFinishing());
        assertEquals("ended", server.status(hungUp));
    }

    /** Answers from the call screen and takes the call through the page to active. */
    private WebView answered(String callId, IncomingCallActivity[] screen, ServiceController<ActiveCallService>[] service)
        throws Exception {
        screen[0] = Robolectric.buildActivity(IncomingCallActivity.class, ringing(callId)).setup().get();
        // After answer, the content view's first child is the locked-call WebView.
        screen(screen[0]).getChildAt(1).performClick();
        WebView page = (WebView) ((ViewGroup) screen[0].findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LockedCallAssetPolicy.DOCUMENT, page.getUrl());
        LockedCallBinding.Bridge bridge = (LockedCallBinding.Bridge) shadowOf(page).getJavascriptInterface("TalrerixIncoming");
        bridge.request("r1", "prepare", "{}");
        JSONObject prepared = reply(page, "r1").getJSONObject("data");
        assertTrue(prepared.getJSONObject("call").getString("offerSdp").startsWith("v=0"));
        // The prepared call must carry an offer and a relay-only ICE policy.
        assertEquals("relay", prepared.getJSONObject("configuration").getString("iceTransportPolicy"));
        bridge.request("r2", "media", "{}");
        // Robolectric does not run started services, so the test builds the service itself from
        // the recorded intent.
        Host.await(() -> shadowOf(app).peekNextStartedService() != null);
        service[0] = Robolectric.buildService(ActiveCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The media request is confirmed only after the service is running.
        assertTrue(reply(page, "r2").getJSONObject("data").getBoolean("confirmed"));
        assertNotNull(shadowOf(service[0].get()).getLastForegroundNotification());
        // An answer that could not reach the server can be sent again.
        server.maintenance(true);
        bridge.request("r3-down", "accept", new JSONObject().put("sdp", SDP).toString());
        // During maintenance the accept has no known outcome, so it may be sent again once the
        // server is back.
        assertEquals("ACCEPT_OUTCOME_UNKNOWN", reply(page, "r3-down").getString("reason"));
        server.maintenance(false);
        bridge.request("r3", "accept", new JSONObject().put("sdp", SDP).toString());
        assertEquals("active", reply(page, "r3").getJSONObject("data").getString("status"));
        assertEquals("active", server.status(callId));
        return page;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void answeredCallRunsThroughTheBundledPageAndEnds() throws Exception {
        String callId = server.ring("bob", "alice", "audio");
        IncomingCallActivity[] screen = new IncomingCallActivity[1];
        ServiceController<ActiveCallService>[] service = new ServiceController[1];
        WebView page = answered(callId, screen, service);
        for (String file : new String[] {"index.html", "call.js", "call.css", "avatar.js"}) {
            // Each bundled file is served by the page's client with status 200.
            assertEquals(200, shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                Host.request(LockedCallAssetPolicy.ORIGIN + "/locked-call/" + file, file.endsWith(".html"))).getStatusCode());
        }
        LockedCallBinding.Bridge bridge = (LockedCallBinding.Bridge) shadowOf(page).getJavascriptInterface("TalrerixIncoming");
        bridge.request("r4", "avatar", "{}");
        assertTrue(reply(page, "r4").getJSONObject("data").getString("image").startsWith("data:image/png;base64,"));
        bridge.request("s1", "speaker", "{\"enabled\":true}");
        assertEquals("speaker", reply(page, "s1").getJSONObject("data").getString("route"));
        // The speaker route is confirmed both in the reply and in the audio manager's
        // communication device.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, app.getSystemService(AudioManager.class).getCommunicationDevice().getType());
        bridge.request("r5", "end", "{}");
        assertEquals("ended", reply(page, "r5").getJSONObject("data").getString("status"));
        assertEquals("ended", server.status(callId));
        // Ending the call from the page also makes the service stop itself.
        Host.await(() -> shadowOf(service[0].get()).isStoppedBySelf());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void activeCallEndsWhenItsHeartbeatHearsTheServerEndedIt() throws Exception {
        String callId = server.ring("bob", "alice", "audio");
        IncomingCallActivity[] screen = new IncomingCallActivity[1];
        answered(callId, screen, new ServiceController[1]);
        // The server ends the call on its own; only the heartbeat can notice, and it closes the
        // screen.
        server.hangUp(callId);
        Host.await(screen[0]::isFinishing);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void videoUpgradeAndIceRestartReachTheServerAndComeBack() throws Exception {
        String callId = server.ring("bob", "alice", "audio");
        WebView page = answered(callId, new IncomingCallActivity[1], new ServiceController[1]);
        LockedCallBinding.Bridge bridge = (LockedCallBinding.Bridge) shadowOf(page).getJavascriptInterface("TalrerixIncoming");
        bridge.request("v1", "video_media", "{\"upgrade\":\"up-1\",\"phase\":\"prepare\"}");
        // Media for the upgrade is prepared before the camera is asked for.
        assertTrue(reply(page, "v1").getJSONObject("data").getBoolean("confirmed"));
        Host.Capture camera = new Host.Capture(LockedCallAssetPolicy.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(page).getWebChromeClient().onPermissionRequest(camera);
        // Runs any work posted to the main looper before checking the grant.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.granted);
        bridge.request("v2", "video", new JSONObject().put("action", "video_offer").put("upgrade", "up-1").put("sdp", SDP).toString());
        JSONObject upgrade = reply(page, "v2").getJSONObject("data").getJSONObject("videoUpgrade");
        assertEquals("pending", upgrade.getString("status"));
        // The server's pending upgrade is reported from this device's side as "local".
        assertEquals("local", upgrade.getString("from"));

        bridge.request("x1", "restart", "{\"action\":\"request\"}");
        assertTrue(reply(page, "x1").getJSONObject("data").getBoolean("ok"));
        // The server posts a restart offer, which the next read must show.
        server.offerRestart(callId);
        bridge.request("x2", "restart", "{\"action\":\"read\"}");
        JSONObject restart = reply(page, "x2").getJSONObject("data");
        assertTrue(restart.getBoolean("requested"));
        assertNotNull(restart.getJSONObject("restart").getJSONObject("offer").getString("sdp"));
        // The answer carries revision 1, the revision of the offer just read.
        bridge.request("x3", "restart", new JSONObject().put("action", "answer").put("revision", 1).put("sdp", SDP).toString());
        assertTrue(reply(page, "x3").getJSONObject("data").getBoolean("ok"));
    }
}
