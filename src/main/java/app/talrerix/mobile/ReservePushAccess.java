/*
 * Holds one process-wide optional token adapter. install accepts the first non-null adapter that
 * reports itself configured and refuses every later one. requestToken wraps the caller's Result so
 * it fires at most once and turns a malformed token into TOKEN_FAILED. It reports NOT_CONFIGURED
 * when no usable adapter exists and NOT_AVAILABLE when the adapter throws.
 */
package app.talrerix.mobile;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Optional reserve push delivery. The first installed, configured adapter is kept.
 */
public final class ReservePushAccess {
    private static volatile Adapter adapter;

    public enum Error {
        NOT_CONFIGURED,
        NOT_AVAILABLE,
        TOKEN_FAILED,
        PERMISSION_REQUIRED,
    }

    public interface Result { void complete(String token, Error error); }
    public interface Adapter {
        boolean configured();
        void requestToken(Result result);
    }

    private ReservePushAccess() {}

    public static synchronized boolean install(Adapter candidate) {
        if (candidate == null || adapter != null || !candidate.configured()) return false;
        adapter = candidate;
        return true;
    }

    /**
     * An exception from the adapter's configured() counts as not configured.
     */
    public static boolean configured() {
        var current = adapter;
        try {
            return current != null && current.configured();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void requestToken(Result result) {
        var completed = new AtomicBoolean();
        Result once = (token, error) -> {
            // Only the first completion passes. A later callback from the adapter, or the catch
            // below after the adapter already answered, is ignored.
            if (!completed.compareAndSet(false, true)) return;
            // A success must carry 20 to 4096 printable non-space ASCII characters. When an error
            // is set, any token is dropped.
            if (error == null && (token == null || !token.matches("[!-~]{20,4096}"))) {
                result.complete(null, Error.TOKEN_FAILED);
                return;
            }
            result.complete(error == null ? token : null, error);
        };
        var current = adapter;
        if (current == null || !configured()) {
            once.complete(null, Error.NOT_CONFIGURED);
            return;
        }
        try { current.requestToken(once); }
        catch (RuntimeException ignored) { once.complete(null, Error.NOT_AVAILABLE); }
    }
}
