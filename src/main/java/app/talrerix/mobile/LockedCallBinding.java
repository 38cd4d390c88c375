/*
 * Ties one incoming call, named by call id and nonce, to a locked-screen web pane, a media host
 * and an RPC layer, and tears them down together. The constructor runs on the main thread, checks
 * the call, then builds the HTTPS backend, pane, host, session and RPC, and only then exposes the
 * Bridge to the page. Page requests enter through Bridge.request, move to the UI thread and go to
 * the RPC, or end the binding on "close". RPC replies come back through the delivery callback into
 * the pane. One closed flag, read through current(), gates every callback.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class LockedCallBinding implements AutoCloseable {
    public final class Bridge {
        @JavascriptInterface
        public void request(String id, String action, String body) {
            activity.runOnUiThread(() -> {
                if (current() && pane.ownedDocument()) {
                    if ("close".equals(action)) {
                        finish();
                    } else {
                        rpc.request(id, action, body);
                    }
                }
            });
        }
    }

    private interface Read<T> {
        T value();
    }

    private final Activity activity;
    private final String id;
    private final String nonce;
    private final NativeIncomingCallSession session;
    private final LockedCallPane pane;
    private final LockedCallMediaHost host;
    private final LockedCallRpc rpc;
    /**
     * A random token for each binding. It is given to the controller through the media host, and
     * canReturn checks it.
     */
    private final String returnToken = UUID.randomUUID().toString();
    private final Bridge bridge = new Bridge();
    private volatile boolean closed;

    public LockedCallBinding(Activity value, String callId, String callNonce, String mode) {
        // Fails before any field is set unless the caller is on the main thread, the id and nonce
        // are valid, and mode is "audio" or "video" and equals the mode stored for this call.
        if (Looper.myLooper() != Looper.getMainLooper() || !IncomingCallActions.valid(value, callId, callNonce)
                || (!"audio".equals(mode) && !"video".equals(mode))
                || !mode.equals(IncomingCallActions.mode(value, callId, callNonce))) throw new IllegalArgumentException();
        activity = value;
        id = callId;
        nonce = callNonce;
        NativeCallHttpsBackend backend = new NativeCallHttpsBackend(id, this::cookie);
        pane = new LockedCallPane(activity, this::current, mode, this::finish);
        host = new LockedCallMediaHost(activity, pane, id, "video".equals(mode), this::current, this::finish, returnToken);
        // The session may call canStart and videoAllowed off the UI thread, so they read through
        // onUi and fall back to false.
        session = new NativeIncomingCallSession(id, backend, new NativeIncomingCallSession.Gate() {
            @Override
            public boolean canStart() {
                return onUi(() -> current() && IncomingCallActions.valid(activity, id, nonce), false);
            }
            @Override
            public boolean contextCurrent() {
                return current();
            }
            @Override
            public boolean videoAllowed(String upgrade) {
                return onUi(() -> host.videoReady(upgrade), false);
            }
        });
        rpc = new LockedCallRpc(session, host, document -> activity.runOnUiThread(() -> {
            if (current() && pane.ownedDocument()) pane.deliver(document);
        }));
        // Attached after rpc is assigned, so bridge calls always find a built rpc. The page itself
        // loads only in show().
        pane.attach(bridge);
    }

    private boolean current() {
        return !closed;
    }

    /**
     * On the main thread, read runs at once unless the activity is finishing or destroyed. On
     * another thread, a FutureTask is posted and waited on for up to 2 seconds, and it checks
     * current() and the activity state again when it runs. A timeout, an interrupt or an exception
     * returns fallback. For example, if the UI thread is busy for 3 seconds, cookie() yields null.
     * cancel(false) makes a task that has not started yet do nothing later.
     */
    private <T> T onUi(Read<T> read, T fallback) {
        if (!current()) return fallback;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            FutureTask<T> task = new FutureTask<>(() -> current() && !activity.isFinishing()
                    && !activity.isDestroyed() ? read.value() : fallback);
            activity.runOnUiThread(task);
            try {
                return task.get(2, TimeUnit.SECONDS);
            } catch (Exception e) {
                return fallback;
            } finally {
                task.cancel(false);
            }
        }
        return activity.isFinishing() || activity.isDestroyed() ? fallback : read.value();
    }

    private String cookie() {
        // Supplies the backend with the WebView cookie for the demo origin, read on the UI thread.
        // It is null after close or on timeout.
        return onUi(() -> CookieManager.getInstance().getCookie(DemoEndpoint.ORIGIN + "/"), null);
    }

    public void show() {
        // The content view must be set before the host is put in the foreground and the page is
        // loaded.
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
        if (!current()) return;
        activity.setContentView(pane.view());
        host.foreground(true);
        pane.load();
    }

    public boolean canReturn(String callId, String token) {
        // True only while the binding is open and both the call id and the token match exactly.
        return current() && id.equals(callId) && returnToken.equals(token);
    }

    public void foreground(boolean value) {
        host.foreground(value);
    }

    private void finish() {
        // Closing first makes current() false before the activity's finish is queued.
        close();
        activity.runOnUiThread(activity::finish);
    }

    @Override
    public void close() {
        // Repeated calls do nothing. closed is set before teardown, so callbacks that run during
        // teardown see current() as false.
        if (closed) return;
        closed = true;
        rpc.close();
        host.close();
        pane.close();
    }
}
