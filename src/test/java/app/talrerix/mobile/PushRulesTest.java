/*
 * Checks the push policies one at a time without a server. It covers turning push data into
 * events, the display ledger, the file-backed refresh state and its reload, and the coordinator
 * that keeps one owner across the FCM and reserve providers. It also covers the invite check, the
 * probe check and its claim ledger, the reserve token adapter, and the channel and job mappings.
 * Time comes from the fixed NOW rather than the clock. File-backed tests use named directories
 * under the no-backup files directory, so a state can be reloaded by constructing it again on the
 * same directory.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.talrerix.mobile.IncomingCallCurrentPolicy.Decision;
import app.talrerix.mobile.IncomingCallCurrentPolicy.Reply;
import app.talrerix.mobile.PushRefreshState.Provider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the push jobs rest on: events, the ledger, bindings and their refresh, the invite check. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * A fixed epoch time in milliseconds, passed to the policies in place of the clock so expiry
     * limits can be probed to the exact millisecond.
     */
    private static final long NOW = 1_700_000_000_000L;
    private static final long DAY = 86_400_000L;
    /**
     * Two tokens of 70 characters each, a 10-character prefix and 60 repeated letters, that differ
     * only in the letter; used as the bound token and the rotated one.
     */
    private static final String TOKEN = "fcm-token:" + "a".repeat(60);
    private static final String OTHER = "fcm-token:" + "b".repeat(60);
    /**
     * A 64-character grant; deliveries are matched against its SHA-256 hex from sha256, not
     * against the grant itself.
     */
    private static final String GRANT = "1".repeat(64);

    /**
     * Reads the arguments as key, value, key, value; a later duplicate key overwrites an earlier
     * one, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    /**
     * A complete audio invite from bob, inspected at NOW; the result is null whenever inspect
     * refuses the data, as for an expiry more than 120 s ahead.
     */
    private static IncomingEventPolicy.Event invite(String id, long expires) {
        return IncomingEventPolicy.inspect(data("type", "call_invite", "event_id", id, "expires", String.valueOf(expires),
            "mode", "audio", "caller", "bob"), NOW);
    }

    /**
     * The same name gives the same directory; mkdirs' result is ignored because the directory may
     * already exist.
     */
    private static File dir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, 64 characters, the form the binding
     * checks compare against.
     */
    private static String sha256(String value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void pushEventsAreParsedWithinTheirTypesLimits() {
        // A caller made of a zero-width space, "bob" and a newline comes back as plain "bob", and
        // an expiry exactly 120_000 ms after NOW is accepted.
        IncomingEventPolicy.Event call = IncomingEventPolicy.inspect(data("type", "call_invite", "event_id", "c1",
            "expires", String.valueOf(NOW + 120_000), "mode", "video", "caller", "\u200Bbob\n"), NOW);
        assertEquals("bob", call.caller);
        // One millisecond more is refused, so the invite expiry limit is inclusive at 120 s.
        assertNull(invite("c1", NOW + 120_001));
        // The same invite without mode and caller is refused, even though its expiry is well
        // inside the limit.
        assertNull(IncomingEventPolicy.inspect(data("type", "call_invite", "event_id", "c1",
            "expires", String.valueOf(NOW + 60_000)), NOW));
        // These fields without notification_section are accepted below; adding
        // notification_section "dating" makes inspect return null.
        assertNull(IncomingEventPolicy.inspect(data("type", "message", "event_id", "m1", "expires", String.valueOf(NOW + DAY),
            "message_owner", "alice", "message_chat", "c", "message_scope", "group", "notification_section", "dating"), NOW));
        // 150 emoji make 300 UTF-16 chars. The caller keeps 100 code points, so the cut is by code
        // point; a cut at 100 chars would leave 50.
        IncomingEventPolicy.Event group = IncomingEventPolicy.inspect(data("type", "message", "event_id", "m1",
            "expires", String.valueOf(NOW + DAY), "message_owner", "alice", "message_chat", "c", "message_scope", "group",
            "caller", "\uD83D\uDE00".repeat(150)), NOW);
        // The key is message_group: followed by 64 lowercase hex characters.
        assertTrue(IncomingEventPolicy.notificationKey(group).matches("message_group:[a-f0-9]{64}"));
        assertEquals(100, group.caller.codePointCount(0, group.caller.length()));
        // The target fragment names owner, chat and scope, in that order, taken from the message_
        // fields.
        assertEquals("chats?notification_owner=alice&notification_chat=c&notification_scope=group",
            group.messageTarget.fragment());
    }

    @Test
    public void ledgerShowsEachNotificationOnceAndRestoresOnlyPlausibleEntries() {
        IncomingEventLedger ledger = new IncomingEventLedger();
        IncomingEventPolicy.Event call = invite("c1", NOW + 60_000);
        // Check entries and display entries are kept apart: after recordCheck the check is
        // refused, yet the first shouldDisplay still succeeds and only the second is refused.
        assertTrue(ledger.canDisplayCheck(call, NOW));
        ledger.recordCheck(call, NOW);
        assertFalse(ledger.canDisplayCheck(call, NOW));
        assertTrue(ledger.shouldDisplay(call, NOW));
        assertFalse(ledger.shouldDisplay(call, NOW));
        // Once c1 is accepted, a fresh invite for c1 with a later expiry is refused too, so
        // acceptance blocks the id and not only that one event.
        ledger.accepted("c1", NOW);
        assertFalse(ledger.canDisplay(invite("c1", NOW + 90_000), NOW));
        // Of the three restored entries only shown:message:m1 survives; the end: entry and the
        // shown: entry of an unknown kind are dropped, and the snapshot holds that one entry
        // alone.
        ledger.restore(Map.of("end:c2", NOW + 200_000, "shown:message:m1", NOW + 1_000, "shown:other:x", NOW + 1_000), NOW);
        assertEquals(Map.of("shown:message:m1", NOW + 1_000), ledger.snapshot(NOW));
    }

    @Test
    public void refreshLedgerPersistsItsBindingAndRefusesStaleWork() throws Exception {
        File dir = dir("refresh");
        PushRefreshState state = new PushRefreshState(dir);
        state.tokenChanged(TOKEN);
        state.bind("alice", GRANT, NOW + 3 * DAY, TOKEN);
        // Bound with an expiry 3 * DAY ahead, the next refresh is due after 2 * DAY, one day
        // before expiry.
        assertEquals(2 * DAY, state.nextDelay(NOW));
        // The pending token equals the bound one and renewal is not due, so there is nothing to
        // prepare.
        assertNull(state.prepare(NOW));
        state.tokenChanged(OTHER);
        PushRefreshState.Work work = state.prepare(NOW);
        assertEquals(OTHER, work.token);
        // An acknowledgement carrying another sequence is refused and does not settle this work.
        assertFalse(state.acknowledge(work, work.sequence + 1, NOW));

        // A second instance on the same directory reads the binding and the open work back from
        // disk.
        PushRefreshState reloaded = new PushRefreshState(dir);
        assertTrue(reloaded.acceptsDelivery("alice", sha256(GRANT), NOW));
        // At NOW + 3 * DAY, the expiry itself, deliveries are refused, so the binding is live only
        // before its expiry.
        assertFalse(reloaded.acceptsDelivery("alice", sha256(GRANT), NOW + 3 * DAY));
        // The work prepared before the reload is still open and is settled by its own sequence.
        assertTrue(reloaded.acknowledge(work, work.sequence, NOW));
        // One millisecond past the 2-day mark a renewal is due; it reuses the acknowledged token
        // and takes the next sequence.
        PushRefreshState.Work renewal = reloaded.prepare(NOW + 2 * DAY + 1);
        assertEquals(OTHER, renewal.token);
        assertEquals(work.sequence + 1, renewal.sequence);
        // Rejecting the already settled work leaves the binding in place.
        reloaded.reject(work, NOW);
        assertNotNull(reloaded.deliveryIdentity(NOW));

        // A corrupt state file makes the constructor throw IOException instead of starting empty.
        Files.write(new File(dir, "push-refresh-v1.bin").toPath(), new byte[] {1, 2, 3});
        assertThrows(IOException.class, () -> new PushRefreshState(dir));
        // The reserve provider's state refuses an implausible token with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new PushRefreshState(dir, Provider.RUSTORE).tokenChanged("short"));
    }

    @Test
    public void bindingForAnotherOwnerRevokesEveryProviderFirst() throws Exception {
        PushRefreshState fcm = new PushRefreshState(dir("owners"));
        PushRefreshState reserve = new PushRefreshState(dir("owners"), Provider.RUSTORE);
        // Both states share one directory, one per provider; this lambda hands each provider its
        // state.
        ProviderSessionCoordinator.States states = provider -> provider == Provider.FCM ? fcm : reserve;
        List<String> effects = new ArrayList<>();
        // Sets what clearProvider reports, so a failing clear can be tried.
        AtomicBoolean clears = new AtomicBoolean(true);
        ProviderSessionCoordinator.Effects record = new ProviderSessionCoordinator.Effects() {
            @Override public void cancel(Provider provider) { effects.add("cancel " + provider); }
            @Override public boolean clearProvider(Provider provider) { effects.add("clear " + provider); return clears.get(); }
            @Override public boolean clearAll() { effects.add("clear all"); return true; }
        };
        fcm.bind("bob", GRANT, NOW + DAY, TOKEN);
        // With FCM bound to bob, binding the reserve provider for alice succeeds after every
        // provider is cleared; this shows as "clear all" and as an FCM state with no identity.
        assertTrue(ProviderSessionCoordinator.bind(states, record, Provider.RUSTORE, "alice", "2".repeat(64), NOW + DAY,
            "reserve-token-0123456789", NOW));
        assertNull(fcm.deliveryIdentity(NOW));
        // A delivery identity begins with the owner and a newline.
        assertTrue(reserve.deliveryIdentity(NOW).startsWith("alice\n"));
        assertTrue(effects.contains("clear all"));

        clears.set(false);
        // With clearProvider failing, binding FCM for alice is refused and FCM stays unbound.
        assertFalse(ProviderSessionCoordinator.bind(states, record, Provider.FCM, "alice", GRANT, NOW + DAY, TOKEN, NOW));
        assertNull(fcm.deliveryIdentity(NOW));
        clears.set(true);
        // Revocation needs the current owner as well as the grant: bob's attempt fails, and
        // alice's clears the reserve binding.
        assertFalse(ProviderSessionCoordinator.revokeIfCurrent(states, record, Provider.RUSTORE, "bob", "2".repeat(64), NOW));
        assertTrue(ProviderSessionCoordinator.revokeIfCurrent(states, record, Provider.RUSTORE, "alice", "2".repeat(64), NOW));
        assertNull(reserve.deliveryIdentity(NOW));
    }

    @Test
    public void inviteRingsOnlyOnATimelyConclusiveAnswerForItsId() {
        IncomingCallCurrentPolicy.Current valid = () -> true;
        // Arguments are the invite id, whether it is still current, the server reply, a nanosecond
        // clock and a 4_000_000_000 ns limit; a 200 for the same id with ringing true gives RING.
        assertEquals(Decision.RING, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(200, "c1", true), () -> 0L, 4_000_000_000L));
        assertEquals(Decision.DROP, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(200, "c1", false), () -> 0L, 4_000_000_000L));
        // A reply about another id is inconclusive, so the invite falls back to CHECK.
        assertEquals(Decision.CHECK, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(200, "c2", true), () -> 0L, 4_000_000_000L));
        // A 409 is conclusive and drops the invite; a 503 or an IOException leaves it unknown and
        // gives CHECK.
        assertEquals(Decision.DROP, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(409, null, null), () -> 0L, 4_000_000_000L));
        assertEquals(Decision.CHECK, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(503, null, null), () -> 0L, 4_000_000_000L));
        assertEquals(Decision.CHECK, IncomingCallCurrentPolicy.inspect("c1", valid, () -> { throw new IOException(); }, () -> 0L, 4_000_000_000L));
        // Each clock read is 5_000_000_000 ns after the previous one, past the limit, so even a
        // ringing reply is too late and gives CHECK.
        long[] clock = {0};
        assertEquals(Decision.CHECK, IncomingCallCurrentPolicy.inspect("c1", valid, () -> new Reply(200, "c1", true),
            () -> clock[0]++ * 5_000_000_000L, 4_000_000_000L));
        // The invite stops being current while the reply is fetched and the result is DROP, so
        // currency is judged after the reply.
        AtomicBoolean current = new AtomicBoolean(true);
        assertEquals(Decision.DROP, IncomingCallCurrentPolicy.inspect("c1", current::get, () -> {
            current.set(false);
            return new Reply(200, "c1", true);
        }, () -> 0L, 4_000_000_000L));
    }

    @Test
    public void diagnosticProbeNeedsExactlyItsFieldsAndIsClaimedOncePerId() throws Exception {
        PushRefreshState state = new PushRefreshState(dir("probe"));
        state.bind("alice", GRANT, NOW + DAY, TOKEN);
        String id = "0123456789abcdef0123456789abcdef";
        // Exactly these six fields, with notification_binding set to the grant's hash; inspect
        // answers with the probe id.
        Map<String, String> probe = data("type", "diagnostic_probe_v1", "app_id", "app.talrerix.mobile.demo", "probe_id", id,
            "expires_at", String.valueOf(NOW + 60_000), "notification_owner", "alice", "notification_binding", sha256(GRANT));
        assertEquals(id, DiagnosticProbePolicy.inspect(probe, state, NOW));
        Map<String, String> late = new HashMap<>(probe);
        // An expiry 60_001 ms ahead is refused where 60_000 was accepted, so the probe limit is
        // inclusive at 60 s.
        late.put("expires_at", String.valueOf(NOW + 60_001));
        assertNull(DiagnosticProbePolicy.inspect(late, state, NOW));
        Map<String, String> extra = new HashMap<>(probe);
        // One unexpected key is enough to refuse the probe.
        extra.put("caller", "bob");
        assertNull(DiagnosticProbePolicy.inspect(extra, state, NOW));

        Map<String, Long> seen = new HashMap<>();
        // claim takes the map, the id, its expiry and now; a second claim for a live id is
        // refused.
        assertTrue(DiagnosticProbeLedger.claim(seen, id, NOW + 1_000, NOW));
        assertFalse(DiagnosticProbeLedger.claim(seen, id, NOW + 1_000, NOW));
        // At NOW + 1_000, the earlier expiry itself, the first claim no longer counts and the id
        // can be claimed again.
        assertTrue(DiagnosticProbeLedger.claim(seen, id, NOW + 2_000, NOW + 1_000));
        // Adds 19 distinct ids, bringing the live claims to 20 with the one above; a further new
        // id is then refused.
        for (int i = 0; i < 19; i++) DiagnosticProbeLedger.claim(seen, String.format("%032x", i), NOW + 2_000, NOW + 1_000);
        assertFalse(DiagnosticProbeLedger.claim(seen, "f".repeat(32), NOW + 2_000, NOW + 1_000));
    }

    @Test
    public void reserveTokenIsAnsweredOnceAndOnlyWhenPlausible() {
        // With no adapter installed after the reset, the first request is answered NOT_CONFIGURED.
        Host.reset();
        List<String> answers = new ArrayList<>();
        ReservePushAccess.requestToken((token, error) -> answers.add(token + " " + error));
        // Answers twice, first with a token too short to pass and then with a plausible one. The
        // answers show only TOKEN_FAILED, so the first completion decides and the second is
        // ignored.
        ReservePushAccess.Adapter twice = new ReservePushAccess.Adapter() {
            @Override public boolean configured() { return true; }
            @Override public void requestToken(ReservePushAccess.Result result) {
                result.complete("short", null);
                result.complete("reserve-token-0123456789", null);
            }
        };
        assertTrue(ReservePushAccess.install(twice));
        // A second install is refused while an adapter is in place.
        assertFalse(ReservePushAccess.install(twice));
        ReservePushAccess.requestToken((token, error) -> answers.add(token + " " + error));
        assertEquals(List.of("null NOT_CONFIGURED", "null TOKEN_FAILED"), answers);
        // Resets again so the installed adapter does not carry into other tests.
        Host.reset();
    }

    @Test
    public void channelsAndRefreshJobsFollowTheirSectionAndProvider() {
        // A market call gets the market call channel, and a non-call in section spam gets the
        // messages channel; with no section the message tone is the chats tone.
        assertEquals("talrerix-market-calls-v1", NotificationSectionPolicy.channel("market", true));
        assertEquals("talrerix-messages-v1", NotificationSectionPolicy.channel("spam", false));
        assertEquals("talrerix_chats_message", NotificationSectionPolicy.toneResource(null, false));
        // This job id with no provider name selects FCM. The same id with RUSTORE gives null, as
        // does the next id with an unknown name.
        assertEquals(Provider.FCM, ProviderRefreshPolicy.inspect(5_066_834, null));
        assertNull(ProviderRefreshPolicy.inspect(5_066_834, "RUSTORE"));
        assertNull(ProviderRefreshPolicy.inspect(5_066_835, "OTHER"));
    }
}
