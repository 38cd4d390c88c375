/*
 * Sets up the activity in a fixed order: the plugin, the reserve push adapter, the server config
 * and the permission launcher come before super.onCreate, and every native part after it, because
 * each one is built on the bridge that super.onCreate creates. Lifecycle callbacks pass resume,
 * pause and destroy on to those parts. Each page call first runs trusted(), which reads the
 * WebView's URL on the UI thread through onUi. Results that arrive later go back through
 * dispatch(), which checks trust again before it runs any script. The media coordinator with
 * mediaToken, and the pending route, are the state shared between the page calls and the
 * callbacks.
 */
package app.talrerix.mobile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The launcher activity: Capacitor's bridge around the TALRERIX page, with the app's WebView,
 * clients, plugins and native parts joined to it. The page reaches the parts through the
 * TalrerixNative interface; their asynchronous results come back as window events.
 */
public final class MainActivity extends BridgeActivity {
    /**
     * begin hands out a token for a new prompt and returns 0 when it starts none; complete and
     * remove act on the same waiters.
     */
    private final MediaRequestCoordinator media = new MediaRequestCoordinator();
    private final PendingMessageRoute route = new PendingMessageRoute();
    private ActivityResultLauncher<String[]> mediaPrompt;
    /**
     * The token of the prompt now open; the launcher callback completes it.
     */
    private long mediaToken;
    private NativeOfflineShell shell;
    private MediaPermissionWebChromeClient chrome;
    private NativeAppUpdater updater;
    private NativeReleaseNotice notice;
    private NativeDocumentSaver saver;
    private SmsRetrieverController sms;
    private ActiveCallController calls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that the bridge built there already has the plugin.
        registerPlugin(PhoneContactsPlugin.class);
        ReservePushAccess.install(new ReservePushAdapter(this));
        // BuildConfig stays the one place that names the origin; the start page is handed on as the
        // server URL. OfflineBootstrapWebView holds Capacitor's first load back.
        config = new CapConfig.Builder(this).setServerUrl(DemoPairingPolicy.startPage(null)).create();
        // AndroidX requires registerForActivityResult before the activity starts. The callback
        // ignores the granted map, so waiters run whether the user allowed or denied.
        mediaPrompt = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            granted -> media.complete(mediaToken));
        // Builds the bridge from the config set above; bridge is null until this returns.
        super.onCreate(savedInstanceState);
        shell = new NativeOfflineShell(this, bridge);
        // The same shell instance is resumed in onResume, so the client and onResume share its
        // network state.
        bridge.setWebViewClient(new OfflineWebViewClient(bridge, shell));
        chrome = new MediaPermissionWebChromeClient(bridge);
        bridge.getWebView().setWebChromeClient(chrome);
        updater = new NativeAppUpdater(this, bridge);
        notice = new NativeReleaseNotice(this, bridge, updater);
        // Every updater phase is forwarded to the notice, which was built with the same updater.
        updater.onPhase(notice::progress);
        // The saver and the SMS controller are given trusted() as a supplier, so they can check
        // trust themselves, and dispatch as the sink for their results.
        saver = new NativeDocumentSaver(this, this::trusted, result -> dispatch("talrerix-save-result", result));
        sms = new SmsRetrieverController(this, BuildConfig.TALRERIX_DEMO_SMS_HASH, this::trusted,
            result -> dispatch("talrerix-sms-result", result));
        calls = new ActiveCallController(this, this::trusted, this::callResult);
        // The name given here is the global object the page calls; every method on it is annotated
        // with JavascriptInterface.
        bridge.getWebView().addJavascriptInterface(new TalrerixNative(), "TalrerixNative");
        ((OfflineBootstrapWebView) bridge.getWebView()).completeInitialization(savedInstanceState);
        SystemBarsLayout.install(this);
    }

    /** Notification taps open DemoEndpoint.APP#route; a message route waits for the page to take it. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The data URI as text; it is null for an intent without data.
        String target = intent.getDataString();
        // Only VIEW intents whose URL starts with APP followed by '#' pass; every other intent is
        // ignored.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || target == null
            || !target.startsWith(DemoEndpoint.APP + "#")) return;
        // Keeps the fragment with its '#': APP + "#/chat/7" offers "#/chat/7". It is offered
        // before the load so routePeek already sees it when the page asks.
        route.offer(target.substring(DemoEndpoint.APP.length()));
        bridge.getWebView().loadUrl(target);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parts resume after super.onResume, and onPause stops them in reverse order before
        // super.onPause.
        PushRefreshRuntime.resume(this);
        shell.resumeNetwork();
        updater.resume();
        notice.resume();
        calls.foreground(true);
    }

    @Override
    public void onPause() {
        // The call controller is told about the background first, mirroring its last place in
        // onResume.
        calls.foreground(false);
        notice.pause();
        updater.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The parts are closed while the activity still exists, before super.onDestroy.
        notice.close();
        saver.close();
        sms.close();
        calls.close();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state goes into the same bundle that onCreate later passes to
        // completeInitialization.
        bridge.getWebView().saveState(outState);
    }

    /** The talrerix://media-permissions link: asks for the microphone and the camera. */
    public void requestDeviceMedia() {
        // Asks for both permissions with no waiter of its own.
        requestDeviceMedia(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, null);
    }

    /** Joins one Android permission prompt; every waiter runs once the user answers it. */
    public void requestDeviceMedia(String[] permissions, Runnable completion) {
        // A zero token means begin opened no new prompt, so nothing is launched and mediaToken
        // keeps the open prompt's token.
        long token = media.begin(completion);
        if (token == 0) return;
        mediaToken = token;
        try {
            // If launch throws, the catch undoes begin so the token is not left open.
            mediaPrompt.launch(permissions);
        } catch (RuntimeException error) {
            // The prompt never opened: this waiter is dropped and the token released.
            media.remove(completion);
            // Completes the token so that any other waiters still run; the error is then rethrown
            // to the caller.
            media.complete(token);
            throw error;
        }
    }

    public void cancelMediaCompletion(Runnable completion) {
        // Lets a caller withdraw its waiter before the user answers.
        media.remove(completion);
    }

    /** Runs on the UI thread and waits up to 2 s for it from any other thread. */
    private <T> T onUi(Callable<T> read, T fallback) {
        // On the main thread the read runs inline; posting it and blocking here would wait on this
        // same thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return read.call();
            } catch (Exception error) {
                return fallback;
            }
        }
        FutureTask<T> task = new FutureTask<>(read);
        runOnUiThread(task);
        try {
            // JavascriptInterface calls arrive on a WebView background thread, so the read is
            // posted and this thread waits. An exception or a 2 s timeout gives the fallback.
            return task.get(2, TimeUnit.SECONDS);
        } catch (Exception error) {
            return fallback;
        } finally {
            // If the task has not started, cancel(false) stops it from running late; it has no
            // effect once the task has finished.
            task.cancel(false);
        }
    }

    /** Whether the page shown is TALRERIX's; the WebView's URL is read on the UI thread. */
    private boolean trusted() {
        // The fallback is false, so a timeout or a failed read counts as untrusted.
        return onUi(() -> MediaPermissionPolicy.trusted(bridge.getWebView().getUrl()), false);
    }

    /** Sends a trusted page window event name with detail, a JSON text. */
    private void dispatch(String name, String detail) {
        // evaluateJavascript must run on the UI thread; trusted() then reads the URL inline.
        runOnUiThread(() -> {
            // The detail text is placed into the script unquoted, so it must be a JSON literal.
            // For example, dispatch("talrerix-call-result", "{\"id\":\"c1\"}") runs
            // window.dispatchEvent(new CustomEvent('talrerix-call-result',{detail:{"id":"c1"}})).
            if (trusted()) bridge.getWebView().evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('" + name + "',{detail:" + detail + "}))", null);
        });
    }

    private static String json(String key, Object value, String otherKey, Object otherValue) {
        try {
            // JSONObject.put with a null value drops the key, so json("token", "t", "error", null)
            // gives {"token":"t"}.
            return new JSONObject().put(key, value).put(otherKey, otherValue).toString();
        } catch (Exception error) {
            // A JSONException, such as a null key, yields the empty object, so dispatch still
            // sends valid JSON.
            return "{}";
        }
    }

    private void callResult(String id, String state) {
        // This same sink is given to the controller in onCreate and to each call request below.
        dispatch("talrerix-call-result", json("id", id, "state", state));
    }

    /** The page's way in: each method hands on one call and refuses while the page isn't trusted. */
    public final class TalrerixNative {
        @JavascriptInterface
        public String pushToken() {
            // Returns an empty string when untrusted and also when no token is stored.
            return trusted() ? getSharedPreferences("talrerix-push", MODE_PRIVATE).getString("pending-token", "") : "";
        }

        @JavascriptInterface
        public boolean pushBind(String provider, String binding, String owner, long expires, String token) {
            // The && stops before valueOf when untrusted. A trusted caller must send the exact
            // name of a Provider constant, because valueOf throws for any other name.
            return trusted() && PushRefreshRuntime.bind(MainActivity.this, PushRefreshState.Provider.valueOf(provider),
                binding, owner, expires, token);
        }

        @JavascriptInterface
        public boolean pushRevokeIfCurrent(String provider, String binding, String owner) {
            return trusted() && PushRefreshRuntime.revokeIfCurrent(MainActivity.this,
                PushRefreshState.Provider.valueOf(provider), binding, owner);
        }

        @JavascriptInterface
        public boolean pushRevoke() {
            return trusted() && PushRefreshRuntime.revoke(MainActivity.this);
        }

        @JavascriptInterface
        public void reservePushToken() {
            // Returns at once; the token, or the error's enum name, comes back later as a window
            // event.
            if (trusted()) ReservePushAccess.requestToken((token, error) -> dispatch("talrerix-reserve-push-result",
                json("token", token, "error", error == null ? null : error.name())));
        }

        @JavascriptInterface
        public String deliveryDiagnostics() {
            if (!trusted()) return "";
            try {
                // Starts from every entry in the diagnostics preferences, such as the probe keys
                // written by DiagnosticProbeReceiver, then adds three live readings. Any exception
                // gives an empty string.
                return new JSONObject(getSharedPreferences("talrerix-delivery-diagnostics", MODE_PRIVATE).getAll())
                    .put("pushServiceStatus", PushServiceStatus.read(MainActivity.this))
                    .put("mediaPermission", chrome.lastState())
                    .put("accessCookie", DemoPairingPolicy.hasAccessCookie(CookieManager.getInstance().getCookie(DemoEndpoint.ORIGIN)))
                    .toString();
            } catch (Exception error) {
                return "";
            }
        }

        @JavascriptInterface
        public void callBegin(String call, boolean video) {
            // The call methods return nothing; their outcome reaches the page through callResult.
            if (trusted()) calls.begin(call, video);
        }

        @JavascriptInterface
        public void callEnd(String call) {
            if (trusted()) calls.end(call);
        }

        @JavascriptInterface
        public void callSpeaker(String call, String request, boolean enabled) {
            if (trusted()) calls.speaker(call, request, enabled, MainActivity.this::callResult);
        }

        @JavascriptInterface
        public void callVideoMode(String call, String request, String client, String mode) {
            if (trusted()) calls.videoMode(call, request, client, mode, MainActivity.this::callResult);
        }

        @JavascriptInterface
        public void callPresence(String call, String ticket, String caller, String request) {
            if (trusted()) calls.presence(call, ticket, caller, request, MainActivity.this::callResult);
        }

        @JavascriptInterface
        public String updateStatus() {
            return trusted() ? updater.status() : "";
        }

        @JavascriptInterface
        public void updateRequest(String path, String sha) {
            if (trusted()) updater.request(path, sha);
        }

        @JavascriptInterface
        public boolean updatePrepare(String path, String sha) {
            return trusted() && updater.prepare(path, sha);
        }

        @JavascriptInterface
        public boolean updateInstallPrepared(String path, String sha) {
            return trusted() && updater.installPrepared(path, sha);
        }

        @JavascriptInterface
        public void acknowledgeUpdate(long target) {
            if (trusted()) updater.acknowledgeUpdate(target);
        }

        @JavascriptInterface
        public void updateCheck() {
            // The notice check is run on the UI thread.
            if (trusted()) runOnUiThread(() -> notice.check(true));
        }

        @JavascriptInterface
        public String saveBegin(String name, String mime, long size) {
            // The token returned here is the handle for append, finish, cancel and openSaved; an
            // empty string means refused.
            return trusted() ? saver.begin(name, mime, size) : "";
        }

        @JavascriptInterface
        public boolean saveAppend(String token, String chunk) {
            return trusted() && saver.append(token, chunk);
        }

        @JavascriptInterface
        public boolean saveFinish(String token) {
            return trusted() && saver.finish(token);
        }

        @JavascriptInterface
        public boolean saveCancel(String token) {
            return trusted() && saver.cancel(token);
        }

        @JavascriptInterface
        public boolean openSaved(String token) {
            return trusted() && saver.openSaved(token);
        }

        @JavascriptInterface
        public void clearSaved() {
            if (trusted()) saver.clearSaved();
        }

        @JavascriptInterface
        public boolean smsStart(String attempt) {
            // Unlike the other methods, the trust check and sms.start both run together on the UI
            // thread; a timeout returns false.
            return onUi(() -> trusted() && sms.start(attempt), false);
        }

        @JavascriptInterface
        public boolean smsCancel(String attempt) {
            return onUi(() -> trusted() && sms.cancel(attempt), false);
        }

        @JavascriptInterface
        public void networkCheck() {
            // The probe's result is sent later as an event.
            if (trusted()) NetworkConnectionProbe.start(result -> dispatch("talrerix-network-result", result));
        }

        @JavascriptInterface
        public String routePeek() {
            return trusted() ? route.peek() : "";
        }

        @JavascriptInterface
        public String routeTake(String url) {
            // The page passes its URL to take the pending route; the PendingMessageRoute decides
            // what comes back.
            return trusted() ? route.take(url) : "";
        }
    }
}
