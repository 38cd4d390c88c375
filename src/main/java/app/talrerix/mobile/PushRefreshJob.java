/*
 * Runs one background refresh per push provider as a JobService. onStartJob resolves the provider
 * from the job id and extras, swaps a new Run into that provider's slot, and runs refresh on its
 * own thread. refresh posts the stored grant, token and sequence to the provider's endpoint, then
 * maps the HTTP status to a rejection of the work, a retry, or an acknowledged renewal. The worker
 * thread, onStopJob and the deadline timer share each Run's stopped flag and active connection, so
 * any of them can abort the request by disconnecting it. When a run ends without a retry, the next
 * refresh is scheduled through PushRefreshRuntime.
 */
package app.talrerix.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PushRefreshJob extends JobService {
    /**
     * One daemon thread, shared by every job, fires the 15 second deadlines; because it is a
     * daemon thread it does not keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINE = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "push-refresh-deadline");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Handle for one execution. stopped is set once the run is cancelled, and active holds the
     * open connection so another thread can disconnect it.
     */
    private static final class Run {
        final AtomicBoolean stopped = new AtomicBoolean();
        final AtomicReference<HttpsURLConnection> active = new AtomicReference<>();
        final String generation;
        Run(JobParameters parameters) {
            // The generation is the random id put into the extras when the job was scheduled;
            // onStopJob compares it so that a stop meant for another scheduling cannot cancel this
            // run.
            generation = parameters.getExtras().getString("generation");
        }
        void cancel() {
            stopped.set(true);
            // stopped is set before disconnecting so the worker, once its blocked call fails,
            // skips acknowledging the receipt and skips jobFinished.
            HttpsURLConnection connection = active.getAndSet(null);
            if (connection != null) connection.disconnect();
        }
    }

    private final ProviderRefreshPolicy.Slots<Run> current = new ProviderRefreshPolicy.Slots<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        PushRefreshState.Provider provider = ProviderRefreshPolicy.inspect(params.getJobId(),
                params.getExtras().getString("provider"));
        if (provider == null) return false;
        Run run = new Run(params);
        Run previous = current.replace(provider, run);
        // The replaced run is cancelled so its request is aborted before the new one proceeds.
        if (previous != null) previous.cancel();
        // The network work runs off the calling thread; returning true tells the system the job
        // keeps running until jobFinished is called.
        new Thread(() -> {
            boolean retry = false;
            try {
                retry = refresh(run, provider);
            } catch (Exception failure) {
                PushRefreshRuntime.diagnostic(this, provider, "temporary-failure");
                // Any exception, including the oversize-response and missing-receipt IOExceptions
                // from refresh, is treated as temporary and asks for a backoff retry.
                retry = true;
            } finally {
                HttpsURLConnection connection = run.active.getAndSet(null);
                if (connection != null) connection.disconnect();
                // jobFinished is reported only if current.finish accepts this run and it was not
                // cancelled; a stopped or replaced run leaves the outcome to whatever stopped or
                // replaced it.
                if (current.finish(provider, run) && !run.stopped.get()) {
                    jobFinished(params, retry);
                    // A retry relies on the job's backoff, so the next regular refresh is
                    // scheduled only after a run that needs no retry.
                    if (!retry) try {
                        PushRefreshRuntime.schedule(this, provider);
                    } catch (IOException | RuntimeException failure) {
                        PushRefreshRuntime.diagnostic(this, provider, "renewal-schedule-failed");
                    }
                }
            }
        }, "talrerix-push-refresh").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        PushRefreshState.Provider provider = ProviderRefreshPolicy.inspect(params.getJobId(),
                params.getExtras().getString("provider"));
        if (provider == null) return false;
        Run run = current.peek(provider);
        // The generation check ignores stops that belong to a different scheduling of the same job
        // id.
        if (run != null && Objects.equals(run.generation, params.getExtras().getString("generation"))
                && current.finish(provider, run)) run.cancel();
        // Returning true asks the system to reschedule the stopped job, even when no matching run
        // was found.
        return true;
    }

    private boolean refresh(Run run, PushRefreshState.Provider provider) throws Exception {
        // Returning false means no retry, so onStartJob goes on to schedule the next refresh.
        if (run.stopped.get() || !PushRefreshRuntime.allowed(this)) return false;
        PushRefreshState state = PushRefreshRuntime.state(this, provider);
        PushRefreshState.Work work = state.prepare(System.currentTimeMillis());
        if (work == null) return false;

        HttpsURLConnection connection = (HttpsURLConnection) new URL(DemoEndpoint.ORIGIN + ProviderRefreshPolicy.path(provider)).openConnection();
        // Published before any I/O so cancel can disconnect the request at any point from here on.
        run.active.set(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", DemoEndpoint.ORIGIN);
        String cookie = CookieManager.getInstance().getCookie(DemoEndpoint.ORIGIN);
        // A cookie containing CR or LF is left out, since those characters would split the request
        // header.
        if (cookie != null && !cookie.contains("\r") && !cookie.contains("\n")) {
            connection.setRequestProperty("Cookie", cookie);
        }
        byte[] body = new JSONObject()
            .put("grant", work.grant)
            .put("token", work.token)
            .put("sequence", work.sequence)
            .toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        // The timeouts allow 8 s to connect and 8 s per read; this caps the whole exchange at 15 s
        // by disconnecting, which makes the blocked call throw.
        ScheduledFuture<?> deadline = DEADLINE.schedule(connection::disconnect, 15, TimeUnit.SECONDS);
        try {
            // Checked again after setup because the run may have been cancelled, or the state may
            // have moved past this work, while the request was built.
            if (run.stopped.get() || !state.current(work, System.currentTimeMillis())) return false;
            if (!PushRefreshRuntime.allowed(this)) return false;
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) {
                state.reject(work, System.currentTimeMillis());
                PushRefreshRuntime.diagnostic(this, provider, "foreground-signin-required");
                return false;
            }
            if (status == 409) {
                state.reject(work, System.currentTimeMillis());
                PushRefreshRuntime.diagnostic(this, provider, "foreground-registration-required");
                return false;
            }
            if (status != 200) {
                // Example: 503 counts as temporary, leaves the work unrejected and returns true,
                // so the job retries with backoff; 404 rejects the work and returns false.
                boolean temporary = status >= 500 || status == 429 || status == 408;
                if (!temporary) state.reject(work, System.currentTimeMillis());
                PushRefreshRuntime.diagnostic(this, provider, temporary ? "server-retry" : "response-rejected");
                return temporary;
            }
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1_024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Caps the body at 4096 bytes: after four full 1024-byte reads the size is
                    // 4096, so any further byte throws.
                    if (received.size() + read > 4_096) throw new IOException("Refresh response too large");
                    received.write(chunk, 0, read);
                }
            }
            JSONObject receipt = new JSONObject(received.toString("UTF-8"));
            if (!receipt.optBoolean("ok", false) || !receipt.has("sequence") || !receipt.has("refreshExpires")) {
                throw new IOException("No refresh receipt");
            }
            if (!run.stopped.get()) {
                PushRefreshRuntime.diagnostic(this, provider, state.acknowledgeRenewal(work,
                    receipt.getLong("sequence"),
                    receipt.getLong("refreshExpires"),
                    System.currentTimeMillis()) ? "server-confirmed" : "superseded");
                // True when work is still pending afterwards, which becomes a backoff retry
                // instead of a fresh schedule.
                return state.pending(System.currentTimeMillis()) != null;
            }
            // The value does not matter for a stopped run, because onStartJob skips jobFinished
            // for it.
            return true;
        } finally {
            deadline.cancel(false);
            // Clears active only if cancel has not already taken the connection.
            run.active.compareAndSet(connection, null);
            connection.disconnect();
        }
    }
}
