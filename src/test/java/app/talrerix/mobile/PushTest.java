/*
 * Runs the messaging service, the page bridge and the refresh job against the in-process
 * DemoServer. Before each test notifications are permitted, the main activity is launched and
 * alice is signed in. Most tests then hand a token to onNewToken and bind it, passing a server
 * receipt to the page's pushBind. Pushes go through onMessageReceived, on a separate thread when
 * the invite check may use the network. Outcomes are read from the shadow notification manager and
 * the delivery-diagnostics preferences.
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
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.webkit.CookieManager;

import app.talrerix.server.DemoServer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import reservepush.ReservePushClient;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String TOKEN = "fcm-token:" + "a".repeat(60);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same server the page talks to; tests issue receipts, ring, hang up and switch
     * maintenance on it.
     */
    private final DemoServer server = Host.server();
    /**
     * Built once per test instance; tokens and pushes are handed straight to its callbacks.
     */
    private final TalrerixMessagingService messaging = Robolectric.buildService(TalrerixMessagingService.class).create().get();
    private ShadowNotificationManager notifications;
    private MainActivity activity;

    @Before
    public void signedInApp() {
        // Granted before launch so posting is permitted; the shadow manager keeps posted
        // notifications for lookup by tag and id 1.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        activity = Host.launch();
        Host.signIn("alice");
    }

    /** The page registers the device token with the server and binds the receipt it gets. */
    private boolean bind(String provider, String token) throws Exception {
        // The server issues a receipt for alice, the provider and the token; its binding and
        // expiry go to the page unchanged.
        JSONObject receipt = server.receipt("alice", provider, token);
        return Host.page(activity).pushBind(provider, receipt.getString("binding"), "alice", receipt.getLong("expires"), token);
    }

    private void receive(Map<String, String> data) {
        // The message carries data only, so what gets posted depends on how the service handles
        // the data map.
        messaging.onMessageReceived(new RemoteMessage.Builder("talrerix@fcm.googleapis.com").setData(data).build());
    }

    /** As Firebase delivers: off the main thread, where the invite check may use the network. */
    private void receiveInBackground(Map<String, String> data) throws Exception {
        Thread delivery = new Thread(() -> receive(data));
        // Joining makes the notification state final before the caller asserts.
        delivery.start();
        delivery.join();
    }

    private PushRefreshJob runRefresh() {
        // Binding schedules this job. It is started with the scheduled job's id and extras; the
        // test then waits for it to report finished and for its worker thread to end.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(ProviderRefreshPolicy.jobId(PushRefreshState.Provider.FCM));
        PushRefreshJob service = Robolectric.buildService(PushRefreshJob.class).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
            false, false, false, null, null, null));
        Host.await(() -> shadowOf(service).getIsJobFinished());
        Host.join("talrerix-push-refresh");
        return service;
    }

    private String diagnostics(String key) {
        // A missing key reads as the string "null".
        return app.getSharedPreferences("talrerix-delivery-diagnostics", 0).getAll().get(key) + "";
    }

    @Test
    public void newTokenIsKeptForThePageAndTheRefreshLedger() throws Exception {
        messaging.onNewToken(TOKEN);
        assertEquals(TOKEN, Host.page(activity).pushToken());
        // The pending token is read reflectively from the FCM refresh state.
        assertEquals(TOKEN, ReflectionHelpers.getField(PushRefreshRuntime.state(app), "pending"));
    }

    @Test
    public void pageBindsBothProvidersAndRevocationClearsTheirInvites() throws Exception {
        messaging.onNewToken(TOKEN);
        JSONObject receipt = server.receipt("alice", "FCM", Host.page(activity).pushToken());
        assertTrue(Host.page(activity).pushBind("FCM", receipt.getString("binding"), "alice", receipt.getLong("expires"), TOKEN));
        // Binding FCM also schedules its refresh job.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(ProviderRefreshPolicy.jobId(PushRefreshState.Provider.FCM)));
        // The reserve token comes back to the page as an event, and its detail's token is then
        // bound for alice.
        Host.page(activity).reservePushToken();
        Host.awaitEvent(activity, "talrerix-reserve-push-result");
        assertTrue(bind("RUSTORE", Host.detail(activity, "talrerix-reserve-push-result").getString("token")));

        String callId = server.ring("bob", "alice", "audio");
        receiveInBackground(Host.invite(callId, "audio"));
        // Invite notifications are tagged call: plus the call id.
        assertNotNull(notifications.getNotification("call:" + callId, 1));
        // A grant of zeros is not current and revokes nothing. The receipt's own binding revokes
        // FCM and withdraws its invite, while the reserve binding stays until pushRevoke.
        assertFalse(Host.page(activity).pushRevokeIfCurrent("FCM", "0".repeat(64), "alice"));
        assertTrue(Host.page(activity).pushRevokeIfCurrent("FCM", receipt.getString("binding"), "alice"));
        assertNull(notifications.getNotification("call:" + callId, 1));
        assertNull(PushRefreshRuntime.deliveryIdentity(app));
        assertNotNull(PushRefreshRuntime.deliveryIdentity(app, PushRefreshState.Provider.RUSTORE));
        assertTrue(Host.page(activity).pushRevoke());
        assertNull(PushRefreshRuntime.deliveryIdentity(app, PushRefreshState.Provider.RUSTORE));
    }

    @Test
    public void refreshJobRotatesTheTokenWithTheServer() throws Exception {
        messaging.onNewToken(TOKEN);
        assertTrue(bind("FCM", TOKEN));
        String rotated = "fcm-token:" + "b".repeat(60);
        // A second token leaves work pending for the refresh job.
        messaging.onNewToken(rotated);
        PushRefreshJob job = runRefresh();
        // Success needs no reschedule; the server holds the rotated token and nothing is left
        // pending.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(rotated, server.token("alice", "FCM"));
        assertNull(PushRefreshRuntime.state(app).pending(System.currentTimeMillis()));
    }

    @Test
    public void refreshRefusalsRejectTheWorkAndServerFailuresRetry() throws Exception {
        messaging.onNewToken(TOKEN);
        assertTrue(bind("FCM", TOKEN));
        messaging.onNewToken("fcm-token:" + "c".repeat(60));
        // Maintenance makes the server fail, so the job asks to be rescheduled and notes
        // server-retry; finally restores the server even if the assert fails.
        server.maintenance(true);
        try {
            assertTrue(shadowOf(runRefresh()).getIsRescheduleNeeded());
        } finally {
            server.maintenance(false);
        }
        assertEquals("server-retry", diagnostics("pushRefreshStage"));

        // Once the server forgets the binding, the job stops retrying, clears the delivery
        // identity and notes that registration is left to the foreground.
        server.forget("alice", "FCM");
        assertFalse(shadowOf(runRefresh()).getIsRescheduleNeeded());
        assertEquals("foreground-registration-required", diagnostics("pushRefreshStage"));
        assertNull(PushRefreshRuntime.deliveryIdentity(app));

        assertTrue(bind("FCM", TOKEN));
        messaging.onNewToken("fcm-token:" + "d".repeat(60));
        // Removing every WebView cookie leads to foreground-signin-required, again with the
        // identity cleared.
        CookieManager.getInstance().removeAllCookies(null);
        runRefresh();
        assertEquals("foreground-signin-required", diagnostics("pushRefreshStage"));
        assertNull(PushRefreshRuntime.deliveryIdentity(app));
    }

    @Test
    public void boundPushesBecomeNotificationsAndOthersDoNot() throws Exception {
        messaging.onNewToken(TOKEN);
        assertTrue(bind("FCM", TOKEN));
        Map<String, String> message = Host.push("FCM", "message", "m1", 3_600_000);
        message.put("message_owner", "alice");
        message.put("message_chat", "chat-1");
        receive(message);
        // A message is shown with a fixed text under the tag message: plus its id.
        assertEquals("Новое сообщение", notifications.getNotification("message:m1", 1).extras.getString("android.text"));
        Map<String, String> reminder = Host.push("FCM", "group_access_reminder", "r1", 3_600_000);
        reminder.put("reminder_owner", "alice");
        reminder.put("reminder_group", "g1");
        receive(reminder);
        // A reminder is posted with the reminder category.
        assertTrue(notifications.getAllNotifications().stream().anyMatch(posted -> "reminder".equals(posted.category)));
        Map<String, String> missed = Host.push("FCM", "call_missed", "call-9", 3_600_000);
        missed.putAll(Map.of("mode", "video", "caller", "bob", "message_owner", "alice", "message_chat", "chat-1"));
        receive(missed);
        // A missed video call gets its own missed: tag and a video-call text.
        assertEquals("Пропущенный видеозвонок", notifications.getNotification("missed:call-9", 1).extras.getString("android.text"));

        String callId = server.ring("bob", "alice", "audio");
        receiveInBackground(Host.invite(callId, "audio"));
        assertNotNull(notifications.getNotification("call:" + callId, 1));
        // call_end for the same id withdraws the ringing invite.
        receive(Host.push("FCM", "call_end", callId, 60_000));
        assertNull(notifications.getNotification("call:" + callId, 1));

        Map<String, String> foreign = Host.push("FCM", "message", "m2", 3_600_000);
        // A binding other than alice's current one is refused and recorded as
        // delivery-binding-rejected.
        foreign.put("notification_binding", "0".repeat(64));
        receive(foreign);
        assertNull(notifications.getNotification("message:m2", 1));
        assertEquals("delivery-binding-rejected", diagnostics("result"));
    }

    @Test
    public void callInviteRingsOnlyWhileTheServerSaysItRings() throws Exception {
        messaging.onNewToken(TOKEN);
        assertTrue(bind("FCM", TOKEN));
        // The server rings as a video call while the invite says audio, and the invite still
        // rings.
        String ringing = server.ring("bob", "alice", "video");
        receiveInBackground(Host.invite(ringing, "audio"));
        assertNotNull(notifications.getNotification("call:" + ringing, 1));

        String unknown = server.ring("bob", "alice", "audio");
        // While the server can't answer, the invite is posted not as a ringing call: notification
        // but as a call-check: one.
        server.maintenance(true);
        try {
            receiveInBackground(Host.invite(unknown, "audio"));
        } finally {
            server.maintenance(false);
        }
        assertNull(notifications.getNotification("call:" + unknown, 1));
        assertNotNull(notifications.getNotification("call-check:" + unknown, 1));

        String ended = server.ring("bob", "alice", "audio");
        // For a hung-up call nothing is posted and the result is recorded as
        // call-invite-not-ringing.
        server.hangUp(ended);
        receiveInBackground(Host.invite(ended, "audio"));
        assertNull(notifications.getNotification("call:" + ended, 1));
        assertNull(notifications.getNotification("call-check:" + ended, 1));
        assertEquals("call-invite-not-ringing", diagnostics("callInviteResult"));
    }

    @Test
    public void diagnosticProbeIsRecordedOnceAndShownToThePage() throws Exception {
        messaging.onNewToken(TOKEN);
        assertTrue(bind("FCM", TOKEN));
        Map<String, String> probe = new HashMap<>();
        probe.put("type", "diagnostic_probe_v1");
        probe.put("app_id", "app.talrerix.mobile.demo");
        probe.put("probe_id", "0123456789abcdef0123456789abcdef");
        // The expiry is 30 s past the real clock, inside the 60 s probe limit.
        probe.put("expires_at", String.valueOf(System.currentTimeMillis() + 30_000));
        probe.put("notification_owner", "alice");
        // The binding comes from the server, the value it would put in a probe.
        probe.put("notification_binding", server.deliveryBinding("alice", "FCM"));
        receive(probe);
        assertEquals("0123456789abcdef0123456789abcdef",
            new JSONObject(Host.page(activity).deliveryDiagnostics()).getString("diagnosticProbeId"));
        // After the stored id is removed, the same probe delivered again is not recorded anew, so
        // the claim of that id outlasts the diagnostics entry; no notification is ever posted.
        app.getSharedPreferences("talrerix-delivery-diagnostics", 0).edit().remove("diagnosticProbeId").commit();
        receive(probe);
        assertFalse(new JSONObject(Host.page(activity).deliveryDiagnostics()).has("diagnosticProbeId"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void reservePushMessageForTheBoundOwnerIsPosted() throws Exception {
        Host.page(activity).reservePushToken();
        Host.awaitEvent(activity, "talrerix-reserve-push-result");
        assertTrue(bind("RUSTORE", Host.detail(activity, "talrerix-reserve-push-result").getString("token")));
        Map<String, String> message = Host.push("RUSTORE", "message", "m7", 3_600_000);
        message.put("message_owner", "alice");
        message.put("message_chat", "chat-1");
        // Delivered through the reserve client instead of the FCM service; the diagnostics name
        // RUSTORE as the provider.
        ReservePushClient.deliver(message);
        assertNotNull(notifications.getNotification("message:m7", 1));
        assertEquals("RUSTORE", diagnostics("provider"));
    }
}
