/*
 * Tests each call rule class directly with hand-built inputs, with no server or activity. The
 * heartbeat, audio and ownership cases replace their dependencies with lambdas or a recording
 * fake, so every effect can be counted. The heartbeat also takes an injected clock, so outage time
 * moves without waiting.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.PermissionRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the call jobs rest on: restart and video messages, avatars, rejection, heartbeat, audio, ownership. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * The smallest SDP text these parsers take, with CRLF line ends.
     */
    private static final String SDP = "v=0\r\ns=call\r\n";

    @Test
    public void restartMessagesAreCheckedBothWays() throws Exception {
        NativeCallRestartJson.Command answer = NativeCallRestartJson.command(
            new JSONObject().put("action", "answer").put("revision", 2).put("sdp", SDP));
        // A whole-number revision is kept as given.
        assertEquals(2, answer.revision);
        // A revision of 2.5 is refused because it is not a whole number.
        assertThrows(IllegalArgumentException.class, () -> NativeCallRestartJson.command(
            new JSONObject().put("action", "answer").put("revision", 2.5).put("sdp", SDP)));
        // A request with revision 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> NativeCallRestartJson.command(
            new JSONObject().put("action", "request").put("revision", 0)));
        // clean keeps only the fields known for the action: "extra" is dropped, leaving
        // {"ok":true}.
        assertEquals("{\"ok\":true}", NativeCallRestartJson.clean("request", new JSONObject().put("ok", true).put("extra", 1)).toString());
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", SDP);
        // A read whose outer revision 2 differs from its restart block's revision 1 is refused as
        // a whole.
        assertThrows(IllegalArgumentException.class, () -> NativeCallRestartJson.clean("read", new JSONObject().put("supported", true)
            .put("requested", true).put("revision", 2)
            .put("restart", new JSONObject().put("revision", 1).put("expiresAt", 5).put("offer", offer))));
        // An unsupported read keeps restart as JSONObject.NULL rather than dropping it.
        assertEquals(JSONObject.NULL, NativeCallRestartJson.clean("read", new JSONObject().put("supported", false)
            .put("requested", false).put("revision", 0).put("restart", JSONObject.NULL)).get("restart"));
        assertEquals("answer", NativeCallRestartJson.body("call-1", "answer", 1, SDP).getJSONObject("description").getString("type"));
    }

    @Test
    public void videoUpgradeNeedsItsSdpsAParticipantAndAWholeExpiry() throws Exception {
        JSONObject pending = new JSONObject().put("id", "up-1").put("from", "bob").put("status", "pending").put("expires", 10)
            .put("offer", new JSONObject().put("type", "offer").put("sdp", SDP));
        // The offer's sender "bob" matches the first argument, so from becomes "peer". answerSdp
        // stays null because a pending upgrade has no answer yet.
        NativeCallVideoUpgrade upgrade = NativeCallVideoUpgrade.parse(pending, "bob", "alice", "alice");
        assertEquals("peer", upgrade.from);
        assertNull(upgrade.answerSdp);
        // No upgrade in the input means no upgrade object, not an error.
        assertNull(NativeCallVideoUpgrade.parse(null, "bob", "alice", "alice"));
        // Each of these changes one field of the pending upgrade: an answered status, a stranger
        // as sender, or a fractional expiry. Each one is refused.
        assertThrows(IllegalArgumentException.class,
            () -> NativeCallVideoUpgrade.parse(new JSONObject(pending.toString()).put("status", "answered"), "bob", "alice", "alice"));
        assertThrows(IllegalArgumentException.class,
            () -> NativeCallVideoUpgrade.parse(new JSONObject(pending.toString()).put("from", "carol"), "bob", "alice", "alice"));
        assertThrows(IllegalArgumentException.class,
            () -> NativeCallVideoUpgrade.parse(new JSONObject(pending.toString()).put("expires", 1.5), "bob", "alice", "alice"));
        // With "alice" as the first argument, the sender "bob" no longer matches, and the parse
        // fails.
        assertThrows(IllegalArgumentException.class, () -> NativeCallVideoUpgrade.parse(pending, "alice", "alice", "alice"));
    }

    @Test
    public void avatarMustBeTheImageItClaimsOfTheLengthItDeclares() throws Exception {
        byte[] png = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 1, 2};
        // The content type is matched ignoring case and parameters, and the declared length equals
        // the array's own length. The data URL comes out with a lowercase type.
        assertTrue(NativeCallAvatarPayload.read(new ByteArrayInputStream(png), "image/PNG; q=1", png.length, () -> true)
            .startsWith("data:image/png;base64,"));
        // The same bytes are refused when labelled jpeg or gif, when the declared length is one
        // too many, or when the supplier returns false.
        assertThrows(IOException.class, () -> NativeCallAvatarPayload.read(new ByteArrayInputStream(png), "image/jpeg", -1, () -> true));
        assertThrows(IOException.class, () -> NativeCallAvatarPayload.read(new ByteArrayInputStream(png), "image/png", png.length + 1, () -> true));
        assertThrows(IOException.class, () -> NativeCallAvatarPayload.read(new ByteArrayInputStream(png), "image/gif", -1, () -> true));
        assertThrows(IOException.class, () -> NativeCallAvatarPayload.read(new ByteArrayInputStream(png), "image/png", -1, () -> false));
    }

    @Test
    public void rejectionNeedsTheCalleesRingingCallAndItsConfirmation() {
        // Only the third row differs from the first, by its status, so rejecting needs the ringing
        // state.
        assertTrue(NativeCallRejectPolicy.canReject("alice", "alice", "ringing"));
        assertFalse(NativeCallRejectPolicy.canReject("alice", "bob", "ringing"));
        assertFalse(NativeCallRejectPolicy.canReject("alice", "alice", "active"));
        // A confirmation must repeat the same call id and user with the status "rejected"; another
        // id or "ended" does not count.
        assertTrue(NativeCallRejectPolicy.confirmed("c1", "alice", "c1", "alice", "rejected"));
        assertFalse(NativeCallRejectPolicy.confirmed("c1", "alice", "c2", "alice", "rejected"));
        assertFalse(NativeCallRejectPolicy.confirmed("c1", "alice", "c1", "alice", "ended"));
        // 404 counts as a definite failure, while 429 and 503 do not.
        assertTrue(NativeCallHttpPolicy.definiteFailure(404));
        assertFalse(NativeCallHttpPolicy.definiteFailure(429));
        assertFalse(NativeCallHttpPolicy.definiteFailure(503));
    }

    @Test
    public void lockScreenPageGetsOnlyItsFilesAndTheMediaItsCallNeeds() {
        String[] audio = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // An audio call may capture audio but not video; a video call may capture video.
        assertTrue(LockedCallAssetPolicy.media(LockedCallAssetPolicy.ORIGIN, LockedCallAssetPolicy.DOCUMENT, audio, "audio", true));
        assertFalse(LockedCallAssetPolicy.media(LockedCallAssetPolicy.ORIGIN, LockedCallAssetPolicy.DOCUMENT, video, "audio", true));
        assertTrue(LockedCallAssetPolicy.media(LockedCallAssetPolicy.ORIGIN, LockedCallAssetPolicy.DOCUMENT, video, "video", true));
        // With the final flag false, even the audio request that passed above is refused.
        assertFalse(LockedCallAssetPolicy.media(LockedCallAssetPolicy.ORIGIN, LockedCallAssetPolicy.DOCUMENT, audio, "audio", false));
        // Only the exact asset URL maps to its path; an explicit port, a query string or another
        // file name gives null.
        assertEquals("locked-call/call.js", LockedCallAssetPolicy.asset(LockedCallAssetPolicy.ORIGIN + "/locked-call/call.js"));
        assertNull(LockedCallAssetPolicy.asset("https://appassets.androidplatform.net:443/locked-call/call.js"));
        assertNull(LockedCallAssetPolicy.asset(LockedCallAssetPolicy.ORIGIN + "/locked-call/call.js?v=2"));
        assertNull(LockedCallAssetPolicy.asset(LockedCallAssetPolicy.ORIGIN + "/locked-call/other.js"));
    }

    @Test
    public void heartbeatToleratesOnlyShortRetryableOutagesAndStopsOnce() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        CountDownLatch stopped = new CountDownLatch(1);
        // Every check fails with an IOException, and the stop callback releases the latch.
        NativeCallHeartbeat plain = new NativeCallHeartbeat(() -> {
            checks.incrementAndGet();
            throw new IOException();
        }, () -> {}, stopped::countDown, 1);
        plain.start();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // With no retry rule given, the heartbeat stops after two failing checks.
        assertEquals(2, checks.get());

        long[] clock = {0};
        AtomicInteger graced = new AtomicInteger();
        CountDownLatch outage = new CountDownLatch(1);
        new NativeCallHeartbeat(() -> {
            graced.incrementAndGet();
            // Each check advances the injected clock by 4_000_000_000, so the four checks counted
            // read it at 4, 8, 12 and 16 billion.
            clock[0] += 4_000_000_000L;
            throw new IOException();
        }, () -> {}, outage::countDown, 1, error -> true, 10_000, () -> clock[0]).start();
        assertTrue(outage.await(5, TimeUnit.SECONDS));
        assertEquals(4, graced.get());
    }

    /** An audio system that remembers what it was asked to do. */
    private static final class Audio implements CallAudioSession.Port {
        final List<String> calls = new ArrayList<>();
        boolean privateRoute = true;
        int mode;

        @Override public int mode() { return mode; }
        @Override public void mode(int value) { calls.add("mode " + value); mode = value; }
        @Override public void communicationMode() { calls.add("communication"); mode = 3; }
        @Override public boolean privateRoute() { return privateRoute; }
        @Override public void restoreRoute() { calls.add("restore"); }
    }

    @Test
    public void callAudioRestoresTheModeAndRefusesWithoutAPrivateRoute() {
        Audio audio = new Audio();
        CallAudioSession session = new CallAudioSession(audio);
        // The second begin adds nothing to the record, so a session enters communication mode only
        // once.
        session.begin(true);
        session.begin(true);
        session.end();
        // end restores the route and then puts back mode 0, the mode read before begin.
        assertEquals(List.of("communication", "restore", "mode 0"), audio.calls);
        audio.privateRoute = false;
        // Without a private route, begin throws before touching the mode, which stays 0.
        assertThrows(IllegalStateException.class, () -> session.begin(true));
        assertEquals(0, audio.mode);
    }

    @Test
    public void callOwnershipFollowsTheLatestCallAndTicket() {
        ActiveCallPolicy policy = new ActiveCallPolicy();
        assertTrue(policy.begin("c1"));
        // A second call cannot take a running one with begin; beginLatest replaces it.
        assertFalse(policy.begin("c2"));
        assertTrue(policy.beginLatest("c2"));
        // Ending the replaced call c1 is refused; only the current owner c2 ends.
        assertFalse(policy.end("c1"));
        assertTrue(policy.end("c2"));
        CallServiceOwnership ownership = new CallServiceOwnership();
        AtomicInteger lost = new AtomicInteger();
        CallServiceOwnership.Ticket first = ownership.attach("c1", lost::incrementAndGet);
        CallServiceOwnership.Ticket second = ownership.attach("c1", lost::incrementAndGet);
        // Failing the older ticket does not report a loss.
        ownership.fail(first);
        assertEquals(0, lost.get());
        ownership.lost();
        ownership.fail(second);
        // The loss callback fires once, after lost() and the failure of the latest ticket.
        assertEquals(1, lost.get());
    }
}
