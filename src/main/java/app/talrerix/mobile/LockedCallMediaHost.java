/*
 * Runs native call media for the locked-call page on behalf of the RPC: starting media, video
 * upgrades, speaker routing, minimising and stopping. Each async operation returns a
 * CompletableFuture and moves to the UI thread. It rejects the request when the host is closed,
 * the page is not owned, or a request of the same kind is pending. Otherwise it stores the future
 * in a pending field and posts a timeout on the ui handler. Whichever comes first, the
 * controller's reply or the timeout, clears the field and completes the future. The pending
 * fields, mediaStarted and foreground are touched only on the UI thread. Video, minimize and
 * speaker all need media() to have been confirmed first.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class LockedCallMediaHost implements LockedCallRpc.Host, AutoCloseable {
    public interface VideoPermission {
        CompletableFuture<Boolean> requestVideoPermission();
    }

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LockedCallPane pane;
    private final String id;
    private final boolean video;
    private final BooleanSupplier owned;
    private final Runnable unavailable;
    private final ActiveCallController controller;
    /**
     * At most one pending request of each kind. The identity check (==) against these fields lets
     * a late timeout or reply tell whether its own request is still the live one.
     */
    private CompletableFuture<Boolean> mediaPending;
    private CompletableFuture<Boolean> videoPending;
    private CompletableFuture<String> routePending;
    private boolean mediaStarted;
    private boolean foreground;
    private volatile String videoReady;
    private volatile boolean closed;

    public LockedCallMediaHost(
            Activity activity,
            LockedCallPane pane,
            String id,
            boolean video,
            BooleanSupplier owned,
            Runnable unavailable,
            String returnToken
    ) {
        // The constructor must run on the main thread, with non-null collaborators and an id that
        // ActiveCallPolicy accepts. The unavailable callback is not checked here.
        if (Looper.myLooper() != Looper.getMainLooper() || activity == null || pane == null || owned == null ||
                !ActiveCallPolicy.valid(id)) throw new IllegalArgumentException();
        this.activity = activity;
        this.pane = pane;
        this.id = id;
        this.video = video;
        this.owned = owned;
        this.unavailable = unavailable;
        // The controller counts as owned only while the host is open and the pane shows the owned
        // document. Its state reports go to status.
        controller = new ActiveCallController(activity, () -> current() && pane.ownedDocument(), this::status);
        controller.privateReturn(returnToken);
    }

    @Override
    public boolean current() {
        // Returns false once the host is closed, or when the owner supplier returns false or
        // throws.
        try {
            return !closed && owned.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void foreground(boolean value) {
        // Applied on the UI thread, and ignored after close.
        activity.runOnUiThread(() -> {
            if (closed) return;
            foreground = value;
            controller.foreground(value);
        });
    }

    private void status(String callId, String state) {
        // Media counts as ready only on "confirmed" while a media() request is pending. Any other
        // state, or a confirmation with nothing pending, ends the call media. For example,
        // "confirmed" with mediaPending null gives captureReady(false), mediaStarted false and
        // controller.end. mediaPending is cleared before the future is completed, so the 10-second
        // timeout finds it gone.
        if (!id.equals(callId)) return;
        boolean ready = current() && pane.ownedDocument() && "confirmed".equals(state) && mediaPending != null;
        pane.captureReady(ready);
        mediaStarted = ready;
        CompletableFuture<Boolean> pending = mediaPending;
        mediaPending = null;
        if (!ready) controller.end(id);
        if (pending != null) pending.complete(ready);
    }

    @Override
    public boolean accepted(NativeIncomingCallSession session) {
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            boolean ready = current() && mediaStarted && ActiveCallService.maintain(id, session, unavailable);
            if (ready) {
                try {
                    IncomingNotifications.callAccepted(activity, id);
                } catch (RuntimeException ignored) {
                }
            }
            return ready;
        });
        activity.runOnUiThread(task);
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        } finally {
            task.cancel(false);
        }
    }

    @Override
    public CompletableFuture<Boolean> media() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            if (!current() || !pane.ownedDocument() || mediaPending != null) {
                future.complete(false);
                return;
            }
            if (mediaStarted) {
                future.complete(true);
                return;
            }
            mediaPending = future;
            ui.postDelayed(() -> {
                if (mediaPending == future) {
                    mediaPending = null;
                    pane.captureReady(false);
                    controller.end(id);
                    future.complete(false);
                }
            }, 10_000);
            controller.begin(id, video);
        });
        return future;
    }

    @Override
    public CompletableFuture<Boolean> videoPermission() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            if (!current() || !pane.ownedDocument() || !mediaStarted || !foreground ||
                    !(activity instanceof VideoPermission)) {
                future.complete(false);
                return;
            }
            ((VideoPermission) activity).requestVideoPermission().whenComplete((value, error) ->
                    future.complete(error == null && Boolean.TRUE.equals(value) && current()));
        });
        return future;
    }

    public boolean videoReady(String upgrade) {
        // Matches only the upgrade from the last confirmed "prepare". Abort, fallback and
        // stopMedia clear it.
        return current() && upgrade != null && upgrade.equals(videoReady);
    }

    @Override
    public CompletableFuture<Boolean> videoMedia(String upgrade, String phase) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            if (!current() || !pane.ownedDocument() || !mediaStarted || videoPending != null ||
                    !ActiveCallPolicy.valid(upgrade)) {
                future.complete(false);
                return;
            }
            if ("prepare".equals(phase) && (!foreground ||
                    activity.checkSelfPermission(android.Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED)) {
                future.complete(false);
                return;
            }
            videoPending = future;
            // A fresh id for each request, so a reply meant for an earlier request is ignored.
            String requestId = UUID.randomUUID().toString();
            ui.postDelayed(() -> {
                if (videoPending == future) {
                    videoPending = null;
                    future.complete(false);
                }
            }, 5_000);
            controller.videoMode(id, requestId, upgrade, phase, (callId, state) -> {
                if (videoPending != future || !requestId.equals(callId)) return;
                videoPending = null;
                boolean ready = current() && pane.ownedDocument() && "confirmed".equals(state);
                if (ready) {
                    if ("prepare".equals(phase)) {
                        videoReady = upgrade;
                        pane.videoMode(true);
                    } else if ("abort".equals(phase) || "fallback".equals(phase)) {
                        videoReady = null;
                        pane.videoMode(false);
                    }
                }
                future.complete(ready);
            });
        });
        return future;
    }

    @Override
    public CompletableFuture<Boolean> minimize() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            if (!current() || !pane.ownedDocument() || !mediaStarted || !foreground) {
                future.complete(false);
                return;
            }
            try {
                future.complete(activity.moveTaskToBack(true));
            } catch (RuntimeException e) {
                future.complete(false);
            }
        });
        return future;
    }

    @Override
    public CompletableFuture<String> speaker(boolean wanted) {
        CompletableFuture<String> future = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            if (!current() || !pane.ownedDocument() || !mediaStarted || routePending != null) {
                future.complete("failed");
                return;
            }
            routePending = future;
            String requestId = UUID.randomUUID().toString();
            ui.postDelayed(() -> {
                if (routePending == future) {
                    routePending = null;
                    future.complete("failed");
                }
            }, 3_500);
            controller.speaker(id, requestId, wanted, (callId, route) -> {
                if (routePending != future || !requestId.equals(callId)) return;
                routePending = null;
                future.complete(!current() || !pane.ownedDocument() ? "failed" : route);
            });
        });
        return future;
    }

    @Override
    public void stopMedia() {
        activity.runOnUiThread(() -> {
            videoReady = null;
            if (videoPending != null) {
                videoPending.complete(false);
                videoPending = null;
            }
            pane.captureReady(false);
            mediaStarted = false;
            if (mediaPending != null) {
                mediaPending.complete(false);
                mediaPending = null;
            }
            if (routePending != null) {
                routePending.complete("failed");
                routePending = null;
            }
            controller.end(id);
        });
    }

    @Override
    public void close() {
        closed = true;
        activity.runOnUiThread(() -> {
            stopMedia();
            ui.removeCallbacksAndMessages(null);
            controller.close();
        });
    }
}
