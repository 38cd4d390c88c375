/*
 * Enforces one deadline fixed at construction: check() throws InterruptedIOException once time
 * runs out or finish() has been called.
 */
package app.talrerix.mobile;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Caps the reject side-task end-to-end; finish() ends the window early. */
public final class NativeRejectWindow {
    private final long deadline; private final AtomicBoolean finished = new AtomicBoolean();
    public NativeRejectWindow(long millis) {
        if (millis <= 0) throw new IllegalArgumentException();
        deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
    }
    public void check() throws InterruptedIOException {
        if (finished.get() || System.nanoTime() >= deadline) throw new InterruptedIOException("Call action deadline");
    }
    public int remainingMillis(int maximum) throws InterruptedIOException {
        check();
        // Clamps the remaining time to between 1 and maximum. For example, maximum 5000 with 0.4
        // ms left gives 1, never 0.
        return (int) Math.max(1, Math.min(maximum,
            TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
    }
    /**
     * Only the first call returns true.
     */
    public boolean finish() { return finished.compareAndSet(false, true); }
}
