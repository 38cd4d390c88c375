/*
 * Checks, as direct calls without launching the activity, the rules the page bridge leans on:
 * parsing the session cookie, which origins get media, dialling and settings links, which offline
 * shell assets are served, which update packages are accepted and which cached files are pruned,
 * how saved documents are named, size-checked and remembered, how an SMS code is matched to its
 * attempt, how one media prompt answers many waiters, and how a DNS lookup is bounded. Most tests
 * feed edge inputs and assert only accept or refuse; the file tests work in the Robolectric
 * application's cache directory.
 */
package app.talrerix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the page's jobs rest on: cookies, trust, the shell's assets, updates, saving, SMS codes, prompts. */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {
    /**
     * HASH is a well-formed 64-character lowercase package hash for wherever one is expected;
     * ATTEMPT is a 32-character attempt id that the SMS test puts on the message's "T:" line.
     */
    private static final String HASH = "a".repeat(64);
    private static final String ATTEMPT = "0123456789abcdef0123456789abcdef";

    @Test
    public void sessionCookiesNeedOneOwnPlausibleValue() {
        // hasAccessCookie finds the cookie among others but refuses a two-character value.
        // sessionCookie returns only the name=value pair, and gives null for an empty value, for
        // the name given twice, and for a quote inside the value.
        assertTrue(DemoPairingPolicy.hasAccessCookie("a=1; __Host-talrerix=abc"));
        assertFalse(DemoPairingPolicy.hasAccessCookie("__Host-talrerix=ab"));
        assertEquals("__Host-talrerix=xyz", NativeCallRejectPolicy.sessionCookie("a=1; __Host-talrerix=xyz"));
        assertNull(NativeCallRejectPolicy.sessionCookie("__Host-talrerix="));
        assertNull(NativeCallRejectPolicy.sessionCookie("__Host-talrerix=a; __Host-talrerix=b"));
        assertNull(NativeCallRejectPolicy.sessionCookie("__Host-talrerix=a\"b"));
    }

    @Test
    public void onlyTheOriginIsTrustedWithMediaLinksAndDialling() {
        // The origin match ignores host case and accepts an explicit 443, but refuses another
        // port, user info, or plain http. permissions maps WebView resources to Android
        // permissions in first-seen order with duplicates dropped; a single unknown resource such
        // as MIDI_SYSEX makes the whole answer null rather than a partial grant.
        assertTrue(MediaPermissionPolicy.trusted("https://DEMO-origin.example:443/app"));
        assertFalse(MediaPermissionPolicy.trusted("https://demo-origin.example:8443/app"));
        assertFalse(MediaPermissionPolicy.trusted("https://user@demo-origin.example/app"));
        assertFalse(MediaPermissionPolicy.trusted("http://demo-origin.example/app"));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            MediaPermissionPolicy.permissions(new String[] {MediaPermissionPolicy.AUDIO, MediaPermissionPolicy.VIDEO, MediaPermissionPolicy.AUDIO}));
        assertNull(MediaPermissionPolicy.permissions(new String[] {MediaPermissionPolicy.AUDIO, "android.webkit.resource.MIDI_SYSEX"}));
        // The tel scheme is matched regardless of case, yet dialling from the app's own page is
        // still refused in both flag combinations shown. Settings links are refused with the flag
        // false, and the media settings link from a foreign page.
        assertTrue(SimDialPolicy.isTelephone("TEL:123"));
        assertFalse(SimDialPolicy.allows("TEL:+79991234567", DemoEndpoint.APP, true, true));
        assertFalse(SimDialPolicy.allows("tel:+79991234567", DemoEndpoint.APP, true, false));
        assertFalse(SettingsLinkPolicy.allows("talrerix://app-settings", DemoEndpoint.APP, false));
        assertFalse(SettingsLinkPolicy.media("talrerix://media-permissions", "https://elsewhere.example/", true));
    }

    @Test
    public void shellAnswersOnlyListedGetsOnTheOriginWithTheirExactTypes() throws Exception {
        // The root resolves to index.html and /account to login.html; any other path is served
        // only when it is in the listed set. A POST, a dot segment, a non-default port or an
        // unlisted file gives null.
        Set<String> listed = Set.of("index.html", "login.html", "js/app.js");
        assertEquals("index.html", OfflineAssetPolicy.resolve("https://demo-origin.example/", "GET", listed));
        assertEquals("login.html", OfflineAssetPolicy.resolve("https://demo-origin.example/account", "GET", listed));
        assertEquals("js/app.js", OfflineAssetPolicy.resolve("https://demo-origin.example/js/app.js", "GET", listed));
        assertNull(OfflineAssetPolicy.resolve(DemoEndpoint.APP, "POST", listed));
        assertNull(OfflineAssetPolicy.resolve("https://demo-origin.example/js/../index.html", "GET", listed));
        assertNull(OfflineAssetPolicy.resolve("https://demo-origin.example:8443/app", "GET", listed));
        assertNull(OfflineAssetPolicy.resolve("https://demo-origin.example/js/other.js", "GET", listed));
        // An .mjs module is typed application/javascript. acceptable takes a 200 JavaScript
        // response whose content type carries parameters, but refuses a mismatched type and a 304
        // even with the right type. A 401 on index.html is delegated, and a
        // WebViewResponseRequired is still found when wrapped as an IOException's cause.
        assertEquals("application/javascript", OfflineAssetMime.type("app.mjs"));
        assertTrue(ShellNetworkPolicy.acceptable("app.js", 200, "text/javascript; charset=utf-8"));
        assertFalse(ShellNetworkPolicy.acceptable("app.js", 200, "text/html"));
        assertFalse(ShellNetworkPolicy.acceptable("index.html", 304, "text/html"));
        assertTrue(ShellNetworkPolicy.delegateAccessResponse("index.html", 401, true));
        assertTrue(ShellNetworkPolicy.requiresWebView(new IOException(new ShellNetworkPolicy.WebViewResponseRequired())));
    }

    @Test
    public void updatesAreOnlyTheAppsOwnNewerBuilds() throws Exception {
        // A request needs the app's own file name and a 64-character hash; another prefix or a
        // short hash such as "ABC" fails.
        assertTrue(AppUpdatePolicy.request("/talrerix-3.0-344.apk", HASH));
        assertFalse(AppUpdatePolicy.request("/other-3.0-344.apk", HASH));
        assertFalse(AppUpdatePolicy.request("/talrerix-3.0-344.apk", "ABC"));
        // replacement refuses the same version code, a newer code when the last flag is false, and
        // a different package name.
        assertFalse(AppUpdatePolicy.replacement("app.talrerix.mobile", 343, "app.talrerix.mobile", 343, true));
        assertFalse(AppUpdatePolicy.replacement("app.talrerix.mobile", 343, "app.talrerix.mobile", 344, false));
        assertFalse(AppUpdatePolicy.replacement("app.talrerix.mobile", 343, "app.talrerix.other", 344, true));
        // valid refuses a version name that differs from the one in the path (3.1 against 3.0) and
        // a size one byte over MAX_PACKAGE_BYTES; newer refuses a code beyond int range. The
        // gate's last argument has its edge at 120_000: exactly 120_000 passes, 119_999 does not.
        assertFalse(NativeReleasePolicy.valid(344, "3.1", "/talrerix-3.0-344.apk", HASH, 100));
        assertFalse(NativeReleasePolicy.valid(344, "3.0", "/talrerix-3.0-344.apk", HASH, NativeReleasePolicy.MAX_PACKAGE_BYTES + 1));
        assertFalse(NativeReleasePolicy.newer(343, Integer.MAX_VALUE + 1L));
        assertTrue(AppUpdateInstallGate.automatic(344, 343, false, false, true, false, 120_000));
        assertFalse(AppUpdateInstallGate.automatic(344, 343, false, false, true, false, 119_999));

        // Four files are made: the kept hash's .apk, a partial download under another hash, a
        // fixed-name update apk and an unrelated notes.apk. After pruning with only HASH kept, the
        // partial and the fixed-name apk are gone while the kept .apk and notes.apk remain.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File updates = new File(cache, "app-updates");
        updates.mkdirs();
        for (String name : new String[] {HASH + ".apk", "b".repeat(64) + ".part", "talrerix-update.apk", "notes.apk"}) {
            assertTrue(new File(updates, name).createNewFile());
        }
        UpdateCacheCleaner.prune(cache, Set.of(HASH));
        assertEquals(Set.of(HASH + ".apk", "notes.apk"), Set.of(updates.list()));
    }

    @Test
    public void savedDocumentsKeepTheirDeclaredSizeAndASafeName() throws Exception {
        // Sixty emoji take 240 UTF-8 bytes before .pdf; the name is cut to at most 200 bytes yet
        // keeps the extension and leaves no lone surrogate. A slash becomes an underscore, and a
        // name of only spaces and dots is an error.
        String name = NativeSaveSession.safeName("\uD83D\uDE00".repeat(60) + ".pdf");
        assertTrue(name.endsWith(".pdf"));
        assertTrue(name.getBytes(StandardCharsets.UTF_8).length <= 200);
        assertEquals(0, name.codePoints().filter(point -> point >= 0xD800 && point <= 0xDFFF).count());
        assertEquals("a_b", NativeSaveSession.safeName("a/b"));
        assertThrows(IOException.class, () -> NativeSaveSession.safeName(" .. "));

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // A session declared as 4 bytes refuses a 5-byte append and refuses to finish after only
        // 2; after both failures no talrerix-export- file is left in the cache.
        NativeSaveSession oversize = new NativeSaveSession(dir, "a.txt", "text/plain", 4);
        assertThrows(IOException.class, () -> oversize.append(oversize.token(), new byte[5]));
        NativeSaveSession partial = new NativeSaveSession(dir, "b.txt", "text/plain", 4);
        partial.append(partial.token(), new byte[2]);
        assertThrows(IOException.class, () -> partial.finish(partial.token()));
        assertEquals(0, dir.list((parent, file) -> file.startsWith("talrerix-export-")).length);

        // The receipts read time from this array so the test can move the clock. A file: URI is
        // refused. Storing r1 up to r(MAX+1) evicts the oldest, r1, while r2 stays; once the clock
        // reaches TTL_MS, r2, stored at 0, has expired.
        long[] clock = {0};
        SavedDocumentReceipts receipts = new SavedDocumentReceipts(() -> clock[0]);
        assertFalse(receipts.put("r0", "file:///sdcard/a.txt", "text/plain"));
        for (int i = 1; i <= SavedDocumentReceipts.MAX + 1; i++) receipts.put("r" + i, "content://documents/" + i, "text/plain");
        assertNull(receipts.get("r1"));
        assertEquals("content://documents/2", receipts.get("r2").uri);
        clock[0] = SavedDocumentReceipts.TTL_MS;
        assertNull(receipts.get("r2"));
    }

    @Test
    public void smsCodeIsTakenOnceFromAMessageForThisAttemptAndApp() {
        // A code is returned only when the last line is this app's hash and the T: line names the
        // begun attempt; another app's hash, or a four-digit code in this message form, gives
        // null.
        SmsCodeSession session = new SmsCodeSession(BuildConfig.TALRERIX_DEMO_SMS_HASH);
        String message = "<#> TALRERIX: 12345678. Привязка. 5 мин.\nT:" + ATTEMPT + "\n";
        assertTrue(session.begin(ATTEMPT, 0));
        assertNull(session.consume(message + "OtherApp123", 1));
        assertNull(session.consume("<#> TALRERIX: 1234. Привязка. 5 мин.\nT:" + ATTEMPT + "\n" + BuildConfig.TALRERIX_DEMO_SMS_HASH, 1));
        // The result pairs the attempt with the code, and a second consume of the same message
        // gives null. After a fresh begin at 0, a message arriving at time TTL is already too
        // late.
        assertArrayEquals(new String[] {ATTEMPT, "12345678"}, session.consume(message + BuildConfig.TALRERIX_DEMO_SMS_HASH, 1));
        assertNull(session.consume(message + BuildConfig.TALRERIX_DEMO_SMS_HASH, 1));
        session.begin(ATTEMPT, 0);
        assertNull(session.consume(message + BuildConfig.TALRERIX_DEMO_SMS_HASH, SmsCodeSession.TTL));
    }

    @Test
    public void oneAndroidPromptAnswersEveryWaiterOnceAndRoutesAreMessageTargets() {
        // begin returns 1 for the first waiter and 0 for those that join its prompt. complete(2)
        // names no open prompt and runs nothing; complete(1) runs each waiter once, so the
        // throwing one does not stop "third", and a repeat runs nothing. The next begin opens
        // prompt 2.
        MediaRequestCoordinator prompts = new MediaRequestCoordinator();
        List<String> ran = new ArrayList<>();
        assertEquals(1, prompts.begin(() -> ran.add("first")));
        assertEquals(0, prompts.begin(() -> { throw new IllegalStateException(); }));
        assertEquals(0, prompts.begin(() -> ran.add("third")));
        prompts.complete(2);
        assertTrue(ran.isEmpty());
        prompts.complete(1);
        prompts.complete(1);
        assertEquals(List.of("first", "third"), ran);
        assertEquals(2, prompts.begin(null));

        // offer accepts only a #-route with notification_owner and notification_chat and no
        // notification_scope; a bare route, a route without the leading #, or a group scope is
        // refused.
        PendingMessageRoute route = new PendingMessageRoute();
        assertFalse(route.offer("#calls"));
        assertFalse(route.offer("chats?notification_owner=a&notification_chat=b"));
        assertFalse(route.offer("#dating?notification_owner=a&notification_chat=b&notification_scope=group"));
        assertTrue(route.offer("#dating?notification_owner=a&notification_chat=b"));
    }

    @Test
    public void dnsLookupIsBoundedAndKeepsItsErrorsKind() {
        // A lookup still sleeping after the 50 ms deadline surfaces as SocketTimeoutException; an
        // UnknownHostException from the lookup comes out as the same type, not wrapped.
        assertThrows(SocketTimeoutException.class, () -> NetworkDnsDeadline.resolve(() -> {
            Thread.sleep(5_000);
            return null;
        }, 50));
        assertThrows(UnknownHostException.class, () -> NetworkDnsDeadline.resolve(() -> {
            throw new UnknownHostException("demo-origin.example");
        }, 1_000));
    }
}
