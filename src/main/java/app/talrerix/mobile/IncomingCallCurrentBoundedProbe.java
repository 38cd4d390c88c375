/*
 * Wraps another probe so its read runs on a shared pool of at most two daemon threads and is
 * abandoned after a fixed timeout. Rejection, timeout, interruption and failure of the wrapped
 * read all surface as an IOException, which IncomingCallCurrentPolicy.inspect turns into CHECK or
 * DROP depending on whether the invite is still current.
 */
package app.talrerix.mobile;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class IncomingCallCurrentBoundedProbe implements IncomingCallCurrentPolicy.Probe {
    /**
     * With no core threads and a SynchronousQueue, nothing is queued. A third concurrent read is
     * rejected at once instead of waiting, and idle threads end after 30 seconds.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            0, 2, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(runnable, "talrerix-invite-probe");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private final IncomingCallCurrentPolicy.Probe probe;
    private final int timeoutMs;

    public IncomingCallCurrentBoundedProbe(IncomingCallCurrentPolicy.Probe probe, int timeoutMs) {
        // The timeout must lie between 1 and 3000 ms.
        if (probe == null || timeoutMs < 1 || timeoutMs > 3000) throw new IllegalArgumentException();
        this.probe = probe;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public IncomingCallCurrentPolicy.Reply read() throws Exception {
        final Future<IncomingCallCurrentPolicy.Reply> result;
        try {
            result = WORKERS.submit(probe::read);
        } catch (RejectedExecutionException ignored) {
            throw new IOException("Invite probe unavailable");
        }
        try {
            return result.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ignored) {
            throw new IOException("Invite probe timed out");
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new IOException("Invite probe interrupted");
        } catch (ExecutionException ignored) {
            throw new IOException("Invite probe failed");
        } finally {
            // A read that has not finished is cancelled with interruption, which frees its worker
            // if the wrapped probe responds to interrupts.
            if (!result.isDone()) result.cancel(true);
        }
    }
}
