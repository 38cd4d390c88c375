/*
 * Serves a JSON request and reply channel that controls one incoming native call. request checks
 * the id, type and body, then passes work to a single-thread call-control worker or, for avatar
 * requests, to a separate single-slot worker. Each outcome goes back through finish as one JSON
 * envelope to the reply consumer. The shared pending set allows one in-flight request per id, and
 * mediaReady holds back accept, restart, minimize, avatar and the video actions until the media
 * step confirms. The closed flag together with the host's current() check stops all replies once
 * the call is gone.
 */
package app.talrerix.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Implements AutoCloseable so the owner can call close to shut both workers, drop pending ids and
 * stop host media.
 */
public final class LockedCallRpc implements AutoCloseable {
    /**
     * Callbacks the owning screen supplies. The default methods report false for minimize and the
     * video actions, and accepted defaults to true, so accept goes ahead unless the host overrides
     * it.
     */
    public interface Host {
        boolean current();
        CompletableFuture<Boolean> media();
        CompletableFuture<String> speaker(boolean enabled);
        default CompletableFuture<Boolean> minimize() {
            return CompletableFuture.completedFuture(false);
        }
        default CompletableFuture<Boolean> videoPermission() {
            return CompletableFuture.completedFuture(false);
        }

        default CompletableFuture<Boolean> videoMedia(String upgrade, String phase) {
            return CompletableFuture.completedFuture(false);
        }

        default boolean accepted(NativeIncomingCallSession session) {
            return true;
        }
        void stopMedia();
    }

    private final NativeIncomingCallSession session;
    private final Host host;
    private final Consumer<String> reply;
    /**
     * One thread with an eight-slot queue, so one request runs while eight wait and a tenth
     * outstanding control request is rejected and answered BUSY. Running them one at a time makes
     * call-control steps act on the session in the order they were queued.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8));
    /**
     * A separate single thread with a one-slot queue for avatar fetches; avatarBusy already limits
     * it to one avatar request at a time.
     */
    private final ThreadPoolExecutor avatarWorker = new ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(1)
    );
    /**
     * Set while an avatar request is queued or running and cleared in its finally block or on
     * rejection, so an overlapping avatar request gets BUSY instead of queuing.
     */
    private final AtomicBoolean avatarBusy = new AtomicBoolean();
    /**
     * Ids of accepted requests that have not yet been answered. It is guarded by its own monitor
     * because request, both workers and close touch it from different threads.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Set by close and read by current() on every thread.
     */
    private volatile boolean closed;
    // True once the host has confirmed native media for this call.
    private volatile boolean mediaReady;

    public LockedCallRpc(
        NativeIncomingCallSession session,
        Host host,
        Consumer<String> reply
    ) {
        // All three collaborators are required; a null one fails construction with
        // IllegalArgumentException.
        if (session == null || host == null || reply == null) {
            throw new IllegalArgumentException();
        }
        this.session = session;
        this.host = host;
        this.reply = reply;
    }

    /**
     * Combines the local closed flag with the host's own view. A host that throws counts as not
     * current, so a failing host silences replies rather than propagating the exception.
     */
    private boolean current() {
        try {
            return !closed && host.current();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void request(String id, String type, String body) {
        // Drops the request without a reply when the id is outside 1 to 64 letters, digits or
        // hyphens, when type or body is null, when the body is over 25,000 characters, or when the
        // call is no longer current. For example "call-7" passes and "call_7" does not.
        if (
            id == null ||
            !id.matches("[A-Za-z0-9-]{1,64}") ||
            type == null ||
            body == null ||
            body.length() > 25_000 ||
            !current()
        ) return;
        synchronized (pending) {
            // A second request whose id is still in flight is ignored, not answered, so the caller
            // gets one reply per id.
            if (!pending.add(id)) return;
        }
        // close is handled inline instead of being queued, and it sends no reply; close clears
        // pending itself.
        if ("close".equals(type)) {
            close();
            return;
        }
        // Avatar requests use their own single-slot worker so they never
        // occupy the call-control queue.
        if ("avatar".equals(type)) {
            // Only one avatar fetch can be outstanding; an overlapping one is answered BUSY at
            // once.
            if (!avatarBusy.compareAndSet(false, true)) {
                finish(id, false, null, "BUSY");
                return;
            }
            try {
                avatarWorker.execute(() -> {
                    try {
                        // The avatar is offered only after media is confirmed, with an empty JSON
                        // body and an ACTIVE session. Any failed check throws into the catch below
                        // and becomes UNAVAILABLE.
                        if (
                            !current() ||
                            !mediaReady ||
                            new JSONObject(body).length() != 0 ||
                            session.phase() !=
                                NativeIncomingCallSession.Phase.ACTIVE
                        ) {
                            throw new IllegalArgumentException();
                        }
                        String image = session.avatar();
                        // Checked again after session.avatar() because the call may end or leave
                        // ACTIVE while the image is fetched.
                        if (
                            current() &&
                            session.phase() ==
                                NativeIncomingCallSession.Phase.ACTIVE
                        ) {
                            finish(
                                id,
                                true,
                                new JSONObject().put("image", image),
                                null
                            );
                        } else {
                            finish(id, false, null, "UNAVAILABLE");
                        }
                    } catch (Exception ignored) {
                        finish(id, false, null, "UNAVAILABLE");
                    } finally {
                        // Runs on every path, which frees the busy slot and the id for later
                        // avatar requests.
                        avatarBusy.set(false);
                        synchronized (pending) {
                            pending.remove(id);
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // The worker refused the task, so the finally block above never runs and the busy
                // flag has to be reset here.
                avatarBusy.set(false);
                finish(id, false, null, "BUSY");
            }
            return;
        }
        try {
            // Every type except close and avatar is serialized on the control worker. Rejection
            // happens when nine control requests are already outstanding.
            worker.execute(() -> run(id, type, body));
        } catch (RejectedExecutionException ignored) {
            finish(id, false, null, "BUSY");
        }
    }

    /**
     * Runs one control request on the worker thread. Each type checks its exact parameter count
     * and usually the session phase, and any rule break throws IllegalArgumentException, which the
     * generic catch turns into an UNAVAILABLE reply.
     */
    private void run(String id, String type, String body) {
        try {
            // Skips work that was queued before the call went stale; no reply is sent, and the
            // finally block still frees the id.
            if (!current()) return;
            // A body that is not a JSON object throws here and is answered UNAVAILABLE.
            JSONObject parameters = new JSONObject(body);
            switch (type) {
                case "prepare" -> {
                    if (parameters.length() != 0) throw new IllegalArgumentException();
                    // The reply carries the call view plus the prepared configuration wrapped in
                    // its own JSON object.
                    NativeIncomingCallSession.Prepared prepared = session.prepare();
                    finish(
                        id,
                        true,
                        new JSONObject()
                            .put("call", view(prepared.call))
                            .put(
                                "configuration",
                                new JSONObject(prepared.configuration)
                            ),
                        null
                    );
                }
                case "accept" -> {
                    if (
                        !mediaReady ||
                        parameters.length() != 1 ||
                        !(parameters.opt("sdp") instanceof String)
                    ) throw new IllegalArgumentException();
                    // Accept needs confirmed media and a body holding exactly one key, a string
                    // sdp, which is handed to the session.
                    NativeIncomingCallSession.View call = session.accept(parameters.getString("sdp"));
                    // The host must still accept this session; otherwise media
                    // is stopped and the call is ended.
                    if (!host.accepted(session)) {
                        host.stopMedia();
                        try { session.end(); } catch (Exception ignored) {}
                        throw new IllegalStateException();
                    }
                    finish(id, true, view(call), null);
                }
                case "media" -> {
                    if (
                        parameters.length() != 0 ||
                        session.phase() != NativeIncomingCallSession.Phase.PREPARED
                    ) throw new IllegalArgumentException();
                    // Blocks the worker for up to 12 seconds. A timeout or a failed future throws
                    // into the generic catch and leaves mediaReady unchanged, and only an explicit
                    // true counts as confirmed.
                    boolean confirmed = Boolean.TRUE.equals(host.media().get(12, TimeUnit.SECONDS));
                    // If the call went stale during the wait, any media the host started is
                    // stopped and no reply goes out.
                    if (!current()) {
                        host.stopMedia();
                        return;
                    }
                    // A false answer also clears mediaReady, so a repeated media step while still
                    // PREPARED can withdraw an earlier confirmation.
                    mediaReady = confirmed;
                    finish(id, true, new JSONObject().put("confirmed", confirmed), null);
                }
                case "speaker" -> {
                    if (
                        parameters.length() != 1 ||
                        !(parameters.opt("enabled") instanceof Boolean) ||
                        session.phase() != NativeIncomingCallSession.Phase.ACTIVE
                    ) throw new IllegalArgumentException();
                    String route = host
                        .speaker(parameters.getBoolean("enabled"))
                        .get(5, TimeUnit.SECONDS);
                    // Only the two known routes count as success; a null or any other string from
                    // the host becomes UNAVAILABLE.
                    if (!"speaker".equals(route) && !"private".equals(route)) {
                        throw new IllegalArgumentException();
                    }
                    finish(id, true, new JSONObject().put("route", route), null);
                }
                case "end" -> {
                    if (parameters.length() != 0) throw new IllegalArgumentException();
                    // Stop media before ending the session.
                    host.stopMedia();
                    finish(id, true, view(session.end()), null);
                }
                case "state" -> {
                    if (parameters.length() != 0) throw new IllegalArgumentException();
                    // state re-reads the session through refresh and returns its view.
                    finish(id, true, view(session.refresh()), null);
                }
                case "restart" -> {
                    if (
                        !mediaReady ||
                        session.phase() != NativeIncomingCallSession.Phase.ACTIVE
                    ) throw new IllegalArgumentException();
                    // The restart body is read by NativeCallRestartJson.command and is not
                    // count-checked here. Its action, revision and sdp go to session.restart,
                    // whose result is wrapped as JSON.
                    NativeCallRestartJson.Command restart =
                        NativeCallRestartJson.command(parameters);
                    finish(
                        id,
                        true,
                        new JSONObject(
                            session.restart(
                                restart.action,
                                restart.revision,
                                restart.sdp
                            )
                        ),
                        null
                    );
                }
                case "restart_configuration" -> {
                    // Returns the session's recovery ICE configuration.
                    if (
                        !mediaReady ||
                        parameters.length() != 0 ||
                        session.phase() !=
                            NativeIncomingCallSession.Phase.ACTIVE
                    ) throw new IllegalArgumentException();
                    finish(
                        id,
                        true,
                        new JSONObject(session.recoveryConfiguration()),
                        null
                    );
                }
                case "minimize" -> {
                    if (
                        !mediaReady ||
                        parameters.length() != 0 ||
                        session.phase() != NativeIncomingCallSession.Phase.ACTIVE
                    ) throw new IllegalArgumentException();
                    // The host performs the task move and reports whether it happened.
                    boolean changed = Boolean.TRUE.equals(host
                        .minimize()
                        .get(3, TimeUnit.SECONDS));
                    // A result missing after 3 seconds throws and is answered UNAVAILABLE; a null
                    // or false result is reported as minimized false.
                    finish(id, true, new JSONObject().put("minimized", changed), null);
                }
                case "video_permission" -> {
                    // Camera permission is requested as a separate action
                    // during an active call.
                    if (
                        !mediaReady ||
                        session.phase() != NativeIncomingCallSession.Phase.ACTIVE ||
                        parameters.length() != 0
                    ) throw new IllegalArgumentException();
                    // Waits up to 16 seconds for the user's answer. Unlike minimize, it sends no
                    // reply if the call ended during the wait.
                    boolean granted = Boolean.TRUE.equals(host
                        .videoPermission()
                        .get(16, TimeUnit.SECONDS));
                    if (!current()) return;
                    finish(
                        id,
                        true,
                        new JSONObject().put("granted", granted),
                        null
                    );
                }
                case "video_media" -> {
                    // Let the host drive camera capture for one phase of a
                    // video upgrade.
                    if (
                        !mediaReady ||
                        session.phase() !=
                            NativeIncomingCallSession.Phase.ACTIVE ||
                        parameters.length() != 2 ||
                        !(parameters.opt("upgrade") instanceof String) ||
                        !(parameters.opt("phase") instanceof String)
                    ) throw new IllegalArgumentException();
                    String upgrade = parameters.getString("upgrade");
                    String phase = parameters.getString("phase");
                    // Both values are constrained before they reach the host: upgrade must pass
                    // ActiveCallPolicy.valid, and phase must be one of the four listed names.
                    if (
                        !ActiveCallPolicy.valid(upgrade) ||
                        !Arrays.asList(
                            "prepare",
                            "commit",
                            "abort",
                            "fallback"
                        ).contains(phase)
                    ) throw new IllegalArgumentException();
                    // A result missing after six seconds throws and is answered UNAVAILABLE.
                    boolean confirmed = Boolean.TRUE.equals(host
                        .videoMedia(upgrade, phase)
                        .get(6, TimeUnit.SECONDS));
                    if (!current()) return;
                    finish(
                        id,
                        true,
                        new JSONObject().put("confirmed", confirmed),
                        null
                    );
                }
                case "video" -> {
                    // Offers and answers carry an SDP; other video actions do not.
                    if (
                        !mediaReady ||
                        session.phase() != NativeIncomingCallSession.Phase.ACTIVE ||
                        !(parameters.opt("action") instanceof String) ||
                        !(parameters.opt("upgrade") instanceof String)
                    ) throw new IllegalArgumentException();
                    String action = parameters.getString("action");
                    String upgrade = parameters.getString("upgrade");
                    // The key count depends on the action. video_offer and video_answer need
                    // exactly action, upgrade and sdp (3 keys), and any other action needs exactly
                    // action and upgrade (2 keys), so an extra sdp on another action is rejected.
                    boolean withSdp = "video_offer".equals(action) || "video_answer".equals(action);
                    if (
                        parameters.length() != (withSdp ? 3 : 2) ||
                        withSdp && !(parameters.opt("sdp") instanceof String)
                    ) throw new IllegalArgumentException();
                    // Actions without an SDP pass null to session.video.
                    finish(
                        id,
                        true,
                        view(session.video(
                            action,
                            upgrade,
                            withSdp ? parameters.getString("sdp") : null
                        )),
                        null
                    );
                }
                // Unknown types are answered UNAVAILABLE through the generic catch.
                default -> throw new IllegalArgumentException();
            }
        } catch (NativeIncomingCallSession.Failure failure) {
            // Session failures keep their own reason and status; finish forwards the status only
            // when it is in the 400 to 599 range.
            finish(id, false, null, failure.reason, failure.status);
        } catch (Exception ignored) {
            finish(id, false, null, "UNAVAILABLE");
        } finally {
            // Frees the id on every path, including the early returns above that send no reply.
            synchronized (pending) {
                pending.remove(id);
            }
        }
    }

    /**
     * Turns a session view into JSON. offerSdp and videoUpgrade are added only when they are
     * non-null.
     */
    private static JSONObject view(NativeIncomingCallSession.View view) throws Exception {
        JSONObject result = new JSONObject()
            .put("id", view.id)
            .put("name", view.name)
            .put("mode", view.mode)
            .put("status", view.status);
        if (view.offerSdp != null) result.put("offerSdp", view.offerSdp);
        if (view.videoUpgrade != null) {
            result.put("videoUpgrade", view.videoUpgrade.view());
        }
        return result;
    }

    /**
     * Shorthand for replies without a status; the 0 it passes falls outside 400 to 599 and is
     * never forwarded.
     */
    private void finish(String id, boolean ok, JSONObject data, String reason) {
        finish(id, ok, data, reason, 0);
    }

    private void finish(
        String id,
        boolean ok,
        JSONObject data,
        String reason,
        int status
    ) {
        // The id is released before the current() check, so it is freed even when the reply is
        // suppressed.
        synchronized (pending) {
            pending.remove(id);
        }
        if (!current()) return;
        try {
            // A success becomes id, ok true and data. A failure becomes id, ok false, reason and
            // an optional status. For example, UNAVAILABLE with status 0 gives
            // {"id":"a1","ok":false,"reason":"UNAVAILABLE"}, while status 404 adds "status":404.
            JSONObject envelope = new JSONObject().put("id", id).put("ok", ok);
            if (ok) envelope.put("data", data);
            else {
                envelope.put("reason", reason);
                // Only HTTP error statuses are forwarded.
                if (status >= 400 && status <= 599) {
                    envelope.put("status", status);
                }
            }
            // Errors from building or delivering the reply are swallowed, so a worker task never
            // ends on a reply failure.
            reply.accept(envelope.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Tears down in this order: mark closed, clear mediaReady, close the session, interrupt both
     * workers, forget pending ids, then stop host media while ignoring its exceptions. A call made
     * after closed is set returns at once.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Invalidate controls first so in-flight completions are rejected by
        // current().
        mediaReady = false;
        session.close();
        // shutdownNow interrupts a running request and discards queued ones. Discarded requests
        // get no reply, and current() blocks replies from interrupted ones.
        worker.shutdownNow();
        avatarWorker.shutdownNow();
        synchronized (pending) {
            pending.clear();
        }
        try { host.stopMedia(); } catch (RuntimeException ignored) {}
    }
}
