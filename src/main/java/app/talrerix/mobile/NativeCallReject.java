/*
 * Rejects a ringing incoming call from the native call screen. It reads the WebView session
 * cookie, then on a daemon worker asks the server for the account and its calls, checks that this
 * call is still ringing for that account, and re-checks the screen and session on the main thread.
 * Only then does it post the reject action and check the server's echo. One NativeRejectWindow is
 * shared by the worker, a 12-second main-thread timeout and the completion post, and each
 * reporting path calls result.complete only when window.finish() returns true. run must be called
 * on the main thread.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reject an incoming call from the native call screen. */
public final class NativeCallReject {
    /**
     * Always called on the main thread; true only when the server's reply confirmed that this
     * account rejected this call.
     */
    public interface Result {
        void complete(boolean rejected);
    }

    private static final String ORIGIN = DemoEndpoint.ORIGIN;

    /**
     * No core threads and at most two workers, and the SynchronousQueue holds no backlog, so a
     * third concurrent rejection makes execute throw RejectedExecutionException (handled at the
     * end of run). Idle workers end after 60 seconds.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
        0,
        2,
        60L,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        runnable -> {
            Thread thread = new Thread(runnable, "talrerix-reject-call");
            thread.setDaemon(true);
            return thread;
        }
    );

    private NativeCallReject() {}

    /**
     * Reduces the WebView's cookie header for the origin root to the single session pair, or null
     * when it is absent or appears more than once.
     */
    private static String sessionCookie() {
        return NativeCallRejectPolicy.sessionCookie(CookieManager.getInstance().getCookie(ORIGIN + "/"));
    }

    /**
     * Sends one HTTPS request to one of two fixed paths (GET when body is null, JSON POST
     * otherwise) and returns the parsed reply only on status 200. window.check() is called around
     * each blocking step; any exception ends the exchange, and the finally block still
     * disconnects.
     */
    private static JSONObject request(
        String path,
        String cookie,
        String owner,
        JSONObject body,
        NativeRejectWindow window
    ) throws Exception {
        window.check();
        if (!"/api/me".equals(path) && !"/api/calls".equals(path)) throw new IllegalArgumentException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // A 3xx reply is returned as is and therefore fails the status-200 check below.
        connection.setInstanceFollowRedirects(false);
        // Connect and read timeouts both take the window's figure for 8,000 ms instead of a fixed
        // value.
        int timeout = window.remainingMillis(8_000);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Accept", "application/json");
        // The account header is sent only after /api/me has supplied the id; the first request
        // passes null.
        if (owner != null) connection.setRequestProperty("x-talrerix-account", owner);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count: "é" counts as two
                // bytes.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    window.check();
                    output.write(payload);
                }
            }
            window.check();
            int status = connection.getResponseCode();
            window.check();
            // Any other status, including 204 or a redirect, counts as not confirmed.
            if (status != 200) throw new IOException("Call action not confirmed");
            try (
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()
            ) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    window.check();
                    // The size is checked before writing, so a reply of exactly 1,048,576 bytes is
                    // accepted and one more byte throws.
                    if (output.size() + read > 1_048_576) throw new IOException("Response limit");
                    output.write(buffer, 0, read);
                }
                window.check();
                // The body must be a JSON object; an empty body or an array throws JSONException.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws IllegalStateException off the main thread; reports false at once if the call action
     * is invalid or no session cookie exists.
     */
    public static void run(Activity activity, String id, String joinToken, Result result) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
        if (!IncomingCallActions.valid(activity, id, joinToken)) {
            result.complete(false);
            return;
        }
        // Silence the ringing call before starting network work.
        IncomingNotifications.silenceCall(activity, id);
        // Captured once; before the reject is sent it is compared with the then-current cookie to
        // detect a changed session.
        String cookie = sessionCookie();
        if (cookie == null) {
            result.complete(false);
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        NativeRejectWindow window = new NativeRejectWindow(12_000L);
        // The timeout reports false only if it is first to finish the window and the activity
        // still exists.
        Runnable timeout = () -> {
            if (!window.finish() || activity.isDestroyed()) return;
            result.complete(false);
        };
        handler.postDelayed(timeout, 12_000L);
        try {
            WORKERS.execute(() -> {
            boolean rejected = false;
            try {
                // optString gives "" when id is missing, and validOwner rejects that.
                String user = request("/api/me", cookie, null, null, window).optString("id");
                if (!NativeCallRejectPolicy.validOwner(user)) throw new IOException("No account");
                JSONArray calls = request("/api/calls", cookie, user, null, window).optJSONArray("items");
                JSONObject call = null;
                if (calls != null) {
                    // First entry with a matching id wins; entries that are not objects are
                    // skipped.
                    for (int i = 0; i < calls.length(); i++) {
                        JSONObject item = calls.optJSONObject(i);
                        if (item != null && id.equals(item.optString("id"))) {
                            call = item;
                            break;
                        }
                    }
                }
                if (call == null || !NativeCallRejectPolicy.canReject(
                    user,
                    call.optString("callee"),
                    call.optString("status")
                )) {
                    throw new IOException("Call is no longer ringing");
                }
                // Re-check the activity, call and session on the UI thread before sending the
                // rejection; the response is then checked to confirm this account rejected this call.
                FutureTask<Boolean> current = new FutureTask<>(() -> !activity.isFinishing()
                    && !activity.isDestroyed()
                    && IncomingCallActions.valid(activity, id, joinToken)
                    && cookie.equals(sessionCookie()));
                handler.post(current);
                boolean ready;
                try {
                    // Waits at most 2 s for the main-thread check; on timeout or interruption the
                    // task is cancelled so it cannot run later, and the error is rethrown.
                    ready = current.get(2, TimeUnit.SECONDS);
                } catch (Throwable error) {
                    current.cancel(false);
                    throw error;
                }
                // The task has already finished here, so this cancel has no effect.
                current.cancel(false);
                window.check();
                if (!ready) throw new IOException("Session changed");
                JSONObject response = request(
                    "/api/calls",
                    cookie,
                    user,
                    new JSONObject().put("action", "reject").put("id", id),
                    window
                );
                rejected = NativeCallRejectPolicy.confirmed(
                    id,
                    user,
                    response.optString("id"),
                    response.optString("callee"),
                    response.optString("status")
                );
            } catch (Exception ignored) {
                rejected = false;
            }
            // Copied into an effectively final local so the lambda can capture it.
            boolean completed = rejected;
            handler.post(() -> {
                // The timeout is removed first; window.finish() then decides whether this post may
                // report.
                handler.removeCallbacks(timeout);
                if (!window.finish()) return;
                if (completed) {
                    IncomingCallActions.end(activity, id);
                    NotificationManager manager = activity.getSystemService(NotificationManager.class);
                    // Clears the call notification posted with tag "call:" + id and id 1.
                    if (manager != null) manager.cancel("call:" + id, 1);
                }
                if (!activity.isDestroyed()) result.complete(completed);
            });
            });
        } catch (RejectedExecutionException stopped) {
            handler.removeCallbacks(timeout);
            if (window.finish() && !activity.isDestroyed()) result.complete(false);
        }
    }
}
