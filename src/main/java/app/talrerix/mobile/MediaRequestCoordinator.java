package app.talrerix.mobile;

import java.util.ArrayList;
import java.util.List;

/** Tracks the one pending Android media prompt and all waiters needing its result. */
public final class MediaRequestCoordinator {
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * Tokens start at 1, and 0 means no active prompt: the first begin returns 1, a second begin
     * while it is active returns 0, and after complete(1) the next begin returns 2.
     */
    private long sequence;
    private long active;

    /** Adds one completion and returns a non-zero token only for the first request. */
    public synchronized long begin(Runnable completion) {
        // Even a null completion can start a prompt.
        if (completion != null) waiting.add(completion);
        // Later callers wait for the active prompt's result instead of
        // starting another one.
        if (active != 0) return 0;
        active = ++sequence;
        return active;
    }

    /** Removes a waiter without resolving a prompt shared with another call. */
    public synchronized void remove(Runnable completion) {
        waiting.remove(completion);
    }

    /**
     * Completes every waiter from the one Android answer. A stale or duplicate
     * callback cannot affect a later prompt because its token no longer matches.
     */
    public void complete(long token) {
        // Waiters are copied and then run outside the lock, so a waiter that calls begin starts a
        // fresh prompt.
        List<Runnable> resolved;
        synchronized (this) {
            if (token == 0 || token != active) return;
            active = 0;
            resolved = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable completion : resolved) {
            try {
                completion.run();
            } catch (RuntimeException ignored) {
                // A failing waiter must not prevent the others from running.
            }
        }
    }
}
