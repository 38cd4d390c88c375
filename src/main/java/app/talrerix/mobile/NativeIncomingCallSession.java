/*
 * Runs one incoming call through a strict lifecycle. prepare() fetches the owner, the ringing call
 * and a configuration, accept() sends the answer SDP, and refresh() or end() settle the call;
 * while ACTIVE, video(), restart(), recoveryConfiguration() and avatar() act on it. Every backend
 * round trip is bracketed by context checks against the Gate and the Backend session, and a failed
 * check closes the session for good. The owner, caller and mode captured in prepare() pin every
 * later backend reply through checked(). The instance lock serializes the call operations, while
 * stateLock guards only phase writes and disposal so close() never waits for a backend call.
 */
package app.talrerix.mobile;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Strict accept/answer authority for one incoming call. */
public final class NativeIncomingCallSession {
    /**
     * Carries a reason code and keeps status only inside 400..599, so 503 is kept while 302 or a
     * negative value become 0.
     */
    public static final class Failure extends Exception {
        public final String reason;
        public final int status;

        Failure(String reason) {
            this(reason, 0);
        }

        Failure(String reason, int status) {
            super(reason);
            this.reason = reason;
            this.status = status >= 400 && status <= 599 ? status : 0;
        }
    }

    /**
     * definite separates a sure refusal, which closes the session in accept(), refresh() and
     * end(), from an outcome that may or may not have taken effect.
     */
    public static final class BackendFailure extends Exception {
        public final boolean definite;
        public final int status;

        public BackendFailure(boolean definite) {
            this(definite, 0);
        }

        public BackendFailure(boolean definite, int status) {
            super("Call request failed");
            this.definite = definite;
            this.status = status >= 400 && status <= 599 ? status : 0;
        }
    }

    /**
     * The default avatar, restart and video methods throw, and each caller's catch-all turns that
     * into its own *_UNAVAILABLE failure.
     */
    public interface Backend {
        String owner() throws Exception;
        Call read(String id, String owner) throws Exception;
        String configuration(String owner) throws Exception;
        default String avatar(String id, String owner, BooleanSupplier ready) throws Exception { throw new UnsupportedOperationException(); }
        Call accept(String id, String owner, String answer) throws Exception;
        Call end(String id, String owner) throws Exception;
        default String restart(String id, String owner, String action, int generation, String sdp) throws Exception { throw new UnsupportedOperationException(); }
        default Call video(String id, String owner, String action, String upgrade, String sdp) throws Exception { throw new UnsupportedOperationException(); }
        boolean sessionCurrent();
    }

    public static final class Call {
        public final String id, caller, callee, name, mode, status, offerType, offerSdp;
        public final NativeCallVideoUpgrade videoUpgrade;
        public Call(String id, String caller, String callee, String name, String mode, String status, String offerType, String offerSdp) {
            this(id, caller, callee, name, mode, status, offerType, offerSdp, null);
        }
        public Call(String id, String caller, String callee, String name, String mode, String status, String offerType, String offerSdp, NativeCallVideoUpgrade video) {
            this.id = id; this.caller = caller; this.callee = callee; this.name = name; this.mode = mode; this.status = status; this.offerType = offerType; this.offerSdp = offerSdp; this.videoUpgrade = video;
        }
    }
    /**
     * videoAllowed defaults to false, so media video actions fail with VIDEO_MEDIA_NOT_READY
     * unless a Gate overrides it.
     */
    public interface Gate {
        boolean contextCurrent();
        boolean canStart();
        default boolean videoAllowed(String upgradeId) { return false; }
    }
    public enum Phase { NEW, PREPARED, ACCEPTING, ACTIVE, UNCONFIRMED, CLOSED }
    public static final class View {
        public final String id, mode, status, offerSdp, name; public final NativeCallVideoUpgrade videoUpgrade;
        /**
         * Strips control and format characters, falls back to "TALRERIX" when empty, and caps at 100
         * code points without splitting a surrogate pair.
         */
        private View(Call c, String status, boolean offer) { videoUpgrade = c.videoUpgrade; id = c.id; mode = c.mode; this.status = status; offerSdp = offer ? c.offerSdp : null; String value = c.name == null ? "TALRERIX" : c.name.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim(); name = value.isEmpty() ? "TALRERIX" : (value.codePointCount(0, value.length()) <= 100 ? value : value.substring(0, value.offsetByCodePoints(0, 100))); }
    }
    public static final class Prepared {
        public final View call; public final String configuration;
        /**
         * The offer SDP is exposed only here and in refresh() while PREPARED, with the status
         * forced to "ringing".
         */
        private Prepared(Call c, String configuration) { this.call = new View(c, "ringing", true); this.configuration = configuration; }
    }

    private final String id;
    private final Backend backend;
    private final Gate gate;
    private final Object stateLock = new Object();
    /**
     * Volatile so phase(), the avatar readiness supplier and the context checks can read it
     * without taking either lock.
     */
    private volatile Phase phase = Phase.NEW;
    private volatile boolean disposed;
    /**
     * Set together in prepare() only after every check passes; mode may change later only through
     * videoModeChange().
     */
    private String owner, caller, mode;
    private volatile String videoUpgrade;
    private Call last;
    public NativeIncomingCallSession(String id, Backend backend, Gate gate) {
        // An id of 1 to 100 letters, digits, '-' or '_' is required before any backend use.
        if (id == null || !id.matches("[-A-Za-z0-9_]{1,100}") || backend == null || gate == null) throw new IllegalArgumentException();
        this.id = id; this.backend = backend; this.gate = gate;
    }
    public String avatar() throws Failure {
        String currentOwner;
        // The owner is read under the instance lock, which is then released, so a slow avatar
        // fetch does not block end() or refresh(); the supplier lets the backend poll whether the
        // result is still wanted.
        synchronized (this) { context(); if (phase != Phase.ACTIVE) throw new Failure("NO_ACTIVE_CALL"); currentOwner = owner; }
        try {
            String avatar = backend.avatar(id, currentOwner, () -> !disposed && phase == Phase.ACTIVE && gate.contextCurrent());
            context();
            // phase is checked again because the session can be ended or closed while the fetch
            // runs without the lock.
            if (phase != Phase.ACTIVE || avatar == null || avatar.length() > 4_194_350) throw new Failure("AVATAR_UNAVAILABLE");
            return avatar;
        } catch (Failure f) { throw f; } catch (Exception e) { throw new Failure("AVATAR_UNAVAILABLE"); }
    }
    /**
     * Disposal wins, so CLOSED is reported as soon as close() has set disposed.
     */
    public Phase phase() { return disposed ? Phase.CLOSED : phase; }
    /**
     * Refuses to leave CLOSED, so a transition after a backend call cannot revive a session that
     * another thread closed meanwhile.
     */
    private void move(Phase next) throws Failure { synchronized (stateLock) { if (disposed || phase == Phase.CLOSED) throw new Failure("ACCOUNT_OR_CONTEXT_CHANGED"); phase = next; } }
    /**
     * Never overrides disposal; marks that the last request may or may not have taken effect.
     */
    private void uncertain() { synchronized (stateLock) { if (!disposed) phase = Phase.UNCONFIRMED; } }
    /**
     * Any one stale condition closes the session before throwing, so later calls fail fast with
     * the same reason.
     */
    private void context() throws Failure {
        if (disposed || phase == Phase.CLOSED || !gate.contextCurrent() || !backend.sessionCurrent()) {
            close(); throw new Failure("ACCOUNT_OR_CONTEXT_CHANGED");
        }
    }
    /**
     * Before the call is answered, the Gate must also still allow starting; otherwise the session
     * closes.
     */
    private void pending() throws Failure {
        context();
        if (!gate.canStart()) { close(); throw new Failure("INVITE_EXPIRED_OR_NOT_EXPLICIT"); }
    }
    /**
     * A reply must match this id, have the owner as callee, have distinct valid parties and an
     * audio or video mode, and match the caller and mode captured at prepare(). For example, a
     * session prepared as audio accepts a video reply only when videoModeChange() approves it, and
     * the stored mode then becomes video.
     */
    private Call checked(Call c, String expectedOwner, boolean requireRinging) throws Failure {
        if (c == null || !id.equals(c.id) || !expectedOwner.equals(c.callee) || !NativeCallRejectPolicy.validOwner(c.caller) || !NativeCallRejectPolicy.validOwner(c.callee) || c.caller.equals(c.callee) || (!"audio".equals(c.mode) && !"video".equals(c.mode)) || (caller != null && !caller.equals(c.caller)) || (mode != null && !mode.equals(c.mode) && !videoModeChange(c))) throw new Failure("CALL_SCOPE_MISMATCH");
        if (mode != null && !mode.equals(c.mode)) mode = c.mode;
        if (requireRinging && !"ringing".equals(c.status)) throw new Failure("CALL_NOT_RINGING");
        return c;
    }
    /**
     * Callable only while ACTIVE; records the upgrade id whose committed or fallback mode change
     * checked() will accept.
     */
    public void rememberVideoUpgrade(String upgradeId) {
        if (phase() != Phase.ACTIVE || !ActiveCallPolicy.valid(upgradeId)) throw new IllegalStateException();
        videoUpgrade = upgradeId;
    }
    /**
     * True only for an active call whose upgrade id equals the remembered one, with mode video and
     * status committed, or mode audio and status audio_fallback.
     */
    private boolean videoModeChange(Call c) { return "active".equals(c.status) && videoUpgrade != null && c.videoUpgrade != null && videoUpgrade.equals(c.videoUpgrade.id) && (("video".equals(c.mode) && "committed".equals(c.videoUpgrade.status)) || ("audio".equals(c.mode) && "audio_fallback".equals(c.videoUpgrade.status))); }
    public synchronized View video(String action, String upgradeId, String sdp) throws Failure {
        if (phase != Phase.ACTIVE) throw new Failure("NO_ACTIVE_CALL");
        // Only these seven actions are accepted, each with an upgrade id that ActiveCallPolicy
        // accepts.
        if (!Arrays.asList("video_offer","video_answer","video_reject","video_cancel","video_commit","video_abort","video_fallback").contains(action) || !ActiveCallPolicy.valid(upgradeId)) throw new Failure("INVALID_VIDEO_ACTION");
        boolean offerOrAnswer = "video_offer".equals(action) || "video_answer".equals(action), mediaAction = offerOrAnswer || "video_commit".equals(action);
        // Offer and answer need an SDP that starts with v=0 and is at most 24,000 chars; every
        // other action must pass null.
        if (offerOrAnswer ? !sdp(sdp) : sdp != null) throw new Failure("INVALID_VIDEO_SDP");
        try {
            // Reading first confirms the call is still in scope and active before anything is
            // sent.
            context(); Call current = checked(backend.read(id, owner), owner, false); context();
            if (!"active".equals(current.status)) throw new Failure("NO_ACTIVE_CALL");
            if (mediaAction && !gate.videoAllowed(upgradeId)) throw new Failure("VIDEO_MEDIA_NOT_READY");
            // The id is remembered before the request so the mode change in its reply can pass
            // checked().
            if (mediaAction) videoUpgrade = upgradeId;
            Call call = backend.video(id, owner, action, upgradeId, sdp); context(); checked(call, owner, false);
            // The reply must echo this upgrade id and still be active, or the action counts as
            // unconfirmed.
            if (call.videoUpgrade == null || !upgradeId.equals(call.videoUpgrade.id) || !"active".equals(call.status)) throw new Failure("VIDEO_NOT_CONFIRMED");
            last = call; return new View(call, "active", false);
        } catch (Failure e) { if ("CALL_SCOPE_MISMATCH".equals(e.reason)) close(); throw e; } catch (Exception e) { context(); throw new Failure("VIDEO_UNAVAILABLE"); }
    }
    /**
     * Follows the read, act and recheck pattern of video(); a BackendFailure status is passed on
     * through the Failure.
     */
    public synchronized String restart(String action, int generation, String sdp) throws Failure {
        if (phase != Phase.ACTIVE) throw new Failure("NO_ACTIVE_CALL");
        if (!NativeCallRestartPolicy.valid(action, generation, sdp)) throw new Failure("INVALID_RESTART_ACTION");
        try {
            context();
            Call current = checked(backend.read(id, owner), owner, false);
            context();
            if (!"active".equals(current.status)) throw new Failure("NO_ACTIVE_CALL");
            String result = backend.restart(id, owner, action, generation, sdp);
            context();
            // The restart result must be 1 to 32,768 chars.
            if (result == null || result.isEmpty() || result.length() > 32_768) throw new Failure("INVALID_RESTART_STATE");
            return result;
        } catch (Failure e) {
            // Only a scope mismatch closes here; NO_ACTIVE_CALL or INVALID_RESTART_STATE leave the
            // session ACTIVE.
            if ("CALL_SCOPE_MISMATCH".equals(e.reason)) close();
            throw e;
        } catch (BackendFailure e) {
            // The context is checked again first, so a changed context reports
            // ACCOUNT_OR_CONTEXT_CHANGED instead of RESTART_UNAVAILABLE.
            context();
            throw new Failure("RESTART_UNAVAILABLE", e.status);
        } catch (Exception e) {
            context();
            throw new Failure("RESTART_UNAVAILABLE");
        }
    }
    /**
     * Fetches a fresh configuration for an active call, with the same checks and error mapping as
     * restart().
     */
    public synchronized String recoveryConfiguration() throws Failure {
        if (phase != Phase.ACTIVE) throw new Failure("NO_ACTIVE_CALL");
        try {
            context();
            Call current = checked(backend.read(id, owner), owner, false);
            context();
            if (!"active".equals(current.status)) throw new Failure("NO_ACTIVE_CALL");
            String value = backend.configuration(owner);
            context();
            if (value == null || value.isEmpty() || value.length() > 32_768) throw new Failure("INVALID_CONFIGURATION");
            return value;
        } catch (Failure e) {
            if ("CALL_SCOPE_MISMATCH".equals(e.reason)) close();
            throw e;
        } catch (BackendFailure e) {
            context();
            throw new Failure("CONFIGURATION_UNAVAILABLE", e.status);
        } catch (Exception e) {
            context();
            throw new Failure("CONFIGURATION_UNAVAILABLE");
        }
    }
    /**
     * ended, rejected and missed are final; refresh() and end() close the session when they see
     * one.
     */
    private static boolean terminal(String s) { return "ended".equals(s) || "rejected".equals(s) || "missed".equals(s); }
    private static boolean sdp(String sdp) { return sdp != null && sdp.startsWith("v=0") && sdp.length() <= 24_000; }

    /**
     * One-shot: valid only from NEW, and any failure closes the session. pending() runs after each
     * backend call so an expired invite or a changed context is caught between steps.
     */
    public synchronized Prepared prepare() throws Failure {
        if (phase != Phase.NEW) throw new Failure("ALREADY_PREPARED");
        try {
            pending(); String o = backend.owner(); pending();
            if (!NativeCallRejectPolicy.validOwner(o)) throw new Failure("NO_ACCOUNT");
            Call c = checked(backend.read(id, o), o, true); pending();
            if (!"offer".equals(c.offerType) || !sdp(c.offerSdp)) throw new Failure("INVALID_OFFER");
            String configuration = backend.configuration(o); pending();
            if (configuration == null || configuration.isEmpty() || configuration.length() > 32_768) throw new Failure("INVALID_CONFIGURATION");
            // All captured fields are assigned only after every check passes, just before the move
            // to PREPARED.
            owner = o; caller = c.caller; mode = c.mode; last = c; move(Phase.PREPARED);
            return new Prepared(c, configuration);
        } catch (Failure e) { close(); throw e; } catch (Exception e) { close(); throw new Failure("PREPARE_UNAVAILABLE"); }
    }

    /**
     * The answer SDP is validated before any backend contact, so a bad answer leaves the session
     * PREPARED.
     */
    public synchronized View accept(String answerSdp) throws Failure {
        if (phase != Phase.PREPARED) throw new Failure("NOT_PREPARED");
        if (!sdp(answerSdp)) throw new Failure("INVALID_ANSWER");
        try {
            // The call must still be ringing. The move to ACCEPTING comes right before the answer
            // is sent, so the catch blocks can tell whether it may have reached the backend.
            pending(); checked(backend.read(id, owner), owner, true); pending(); move(Phase.ACCEPTING);
            Call c = backend.accept(id, owner, answerSdp); context(); checked(c, owner, false);
            if (!"active".equals(c.status)) throw new Failure("ACCEPT_NOT_CONFIRMED");
            last = c; move(Phase.ACTIVE); return new View(c, "active", false);
        } catch (Failure e) {
            // After the answer may have been sent, a bad reply leaves the session UNCONFIRMED;
            // before that, it closes. A context failure has already closed it.
            if (phase != Phase.CLOSED) { if (phase == Phase.ACCEPTING) uncertain(); else close(); }
            throw e;
        } catch (BackendFailure e) {
            // Only a definite refusal closes. An indefinite failure after the answer was sent stays
            // UNCONFIRMED for refresh() or end() to resolve; before it, the session stays PREPARED.
            if (disposed || e.definite) close(); else if (phase == Phase.ACCEPTING) uncertain();
            throw new Failure(e.definite ? "ACCEPT_REFUSED" : "ACCEPT_OUTCOME_UNKNOWN");
        } catch (Exception e) {
            // Any other exception is treated like an indefinite backend failure.
            if (disposed) close(); else if (phase == Phase.ACCEPTING) uncertain();
            throw new Failure("ACCEPT_OUTCOME_UNKNOWN");
        }
    }

    /**
     * Re-reads the call from PREPARED, ACTIVE or UNCONFIRMED. Any Failure closes the session, and
     * so does a definite BackendFailure or disposal.
     */
    public synchronized View refresh() throws Failure {
        if (phase != Phase.PREPARED && phase != Phase.ACTIVE && phase != Phase.UNCONFIRMED) throw new Failure("NO_CALL_CONTEXT");
        try {
            context(); Call c = backend.read(id, owner); c = checked(c, owner, false); context();
            // A final status closes the session but still returns a view of it, so the caller
            // learns how the call ended.
            if (terminal(c.status)) { last = c; close(); return new View(c, c.status, false); }
            if (!"active".equals(c.status) && !"ringing".equals(c.status)) throw new Failure("INVALID_CALL_STATE");
            // While PREPARED, the invite must still be startable, and an active status means the
            // call was answered elsewhere.
            if (phase == Phase.PREPARED) { pending(); if (!"ringing".equals(c.status)) { close(); throw new Failure("ACCEPTED_ELSEWHERE"); } }
            if (phase == Phase.ACTIVE && !"active".equals(c.status)) { close(); throw new Failure("ACTIVE_CALL_CHANGED"); }
            last = c;
            // UNCONFIRMED stays UNCONFIRMED even when the backend says active, and the status is
            // reported as "unconfirmed"; the offer is included only while PREPARED.
            return new View(c, phase == Phase.UNCONFIRMED ? "unconfirmed" : c.status, phase == Phase.PREPARED);
        } catch (Failure e) { close(); throw e; } catch (BackendFailure e) { if (e.definite || disposed) close(); throw new Failure(e.definite ? "CALL_STATUS_REFUSED" : "CALL_STATUS_UNAVAILABLE"); } catch (Exception e) { if (disposed) close(); throw new Failure("CALL_STATUS_UNAVAILABLE"); }
    }

    /**
     * Reads first and sends end only when the call is not already final. A confirmed final status
     * closes the session, and an indefinite backend failure leaves it UNCONFIRMED so end() can be
     * retried.
     */
    public synchronized View end() throws Failure {
        if (phase != Phase.PREPARED && phase != Phase.ACTIVE && phase != Phase.UNCONFIRMED) throw new Failure("NO_CALL_CONTEXT");
        try {
            context(); Call c = checked(backend.read(id, owner), owner, false); context();
            if (!terminal(c.status)) { c = checked(backend.end(id, owner), owner, false); context(); }
            if (!terminal(c.status)) throw new Failure("END_NOT_CONFIRMED");
            last = c; close(); return new View(c, c.status, false);
        } catch (Failure e) { close(); throw e; } catch (BackendFailure e) { if (e.definite || disposed) close(); else uncertain(); throw new Failure(e.definite ? "END_REFUSED" : "END_OUTCOME_UNKNOWN"); } catch (Exception e) { if (disposed) close(); else uncertain(); throw new Failure("END_OUTCOME_UNKNOWN"); }
    }

    /**
     * Safe to repeat; it sets disposed and CLOSED together under stateLock, so move() and
     * uncertain() cannot reopen the session.
     */
    public void close() { synchronized (stateLock) { disposed = true; phase = Phase.CLOSED; } }
}
