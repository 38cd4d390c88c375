/*
 * Bounds a blocking host lookup with a deadline by running it on a small pool and waiting on its
 * Future. Outcomes become exceptions the probe can classify: a full pool gives Busy, a missed
 * deadline gives SocketTimeoutException, and a lookup failure is rethrown as itself. The
 * package-private overload accepts any task and timeout.
 */
package app.talrerix.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class NetworkDnsDeadline {
    /**
     * At most two lookups run at once, with no queue, so a third submission is rejected and
     * becomes Busy.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(0, 2,
            15L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "talrerix-diagnostic-dns");
        thread.setDaemon(true);
        return thread;
    });

    private NetworkDnsDeadline() {
    }

    public static InetAddress[] resolve() throws Exception {
        return resolve(() -> InetAddress.getAllByName(DemoEndpoint.HOST), 5000L);
    }

    static InetAddress[] resolve(Callable<InetAddress[]> task, long timeoutMillis) throws Exception {
        Future<InetAddress[]> lookup;
        try {
            lookup = workers.submit(task);
        } catch (RejectedExecutionException error) {
            throw new Busy();
        }
        try {
            return lookup.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException error) {
            // Interrupts the worker; the caller gets a timeout that the probe reports as
            // "dns_timeout".
            lookup.cancel(true);
            throw new SocketTimeoutException("DNS check timed out");
        } catch (InterruptedException error) {
            lookup.cancel(true);
            // Restores the interrupt flag before rethrowing so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw error;
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Unwraps so an UnknownHostException reaches the caller as itself; a non-Exception
            // cause is wrapped in IOException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IOException("DNS lookup failed", cause);
        }
    }

    public static final class Busy extends IOException {
        Busy() {
            super("DNS checks busy");
        }
    }
}
