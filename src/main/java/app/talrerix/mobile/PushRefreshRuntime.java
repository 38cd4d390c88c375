/*
 * Holds the process-wide refresh state for each push provider and turns state changes into
 * scheduled PushRefreshJob runs. FCM and RuStore each get one lazily created PushRefreshState in
 * the no-backup files directory. The public entry points for token changes, binding, revocation,
 * delivery checks and resume go through state() and then, where needed, schedule(). Binding and
 * revocation run under a lock on IncomingNotifications.class and pass job cancellation and
 * incoming-call cleanup to ProviderSessionCoordinator through the Effects built here. Most
 * failures are caught and recorded as a stage string with a timestamp in a private
 * SharedPreferences file, not thrown.
 */
package app.talrerix.mobile;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PersistableBundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public final class PushRefreshRuntime {
    static final int JOB_ID = 5_066_834;
    /**
     * Each is created on first use and kept for the life of the process: the FCM instance in
     * state, the RuStore one in reserveState.
     */
    private static PushRefreshState state;
    private static PushRefreshState reserveState;

    private PushRefreshRuntime() {}

    static synchronized PushRefreshState state(Context context) throws IOException {
        // Synchronized so concurrent callers cannot build two instances over the same files.
        if (state == null) state = new PushRefreshState(context.getNoBackupFilesDir());
        return state;
    }

    /** FCM uses the unqualified state; RuStore keeps its own. */
    static synchronized PushRefreshState state(Context context, PushRefreshState.Provider provider)
        throws IOException {
        if (provider == PushRefreshState.Provider.FCM) return state(context);
        // Any other value, including null, fails with an IOException, which callers record as a
        // diagnostic.
        if (provider != PushRefreshState.Provider.RUSTORE) throw new IOException("Unsupported push provider");
        if (reserveState == null) reserveState = new PushRefreshState(context.getNoBackupFilesDir(), provider);
        return reserveState;
    }

    /** Refresh requires enabled notifications and, on API 33+, the POST_NOTIFICATIONS permission. */
    static boolean allowed(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A missing NotificationManager counts as not allowed; below API 33 only the
        // notifications-enabled switch is checked.
        return notifications != null && notifications.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
            || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * apply() writes asynchronously, and each call overwrites the previous stage, so only the
     * latest stage and its time are kept.
     */
    static void diagnostic(Context context, String stage) {
        context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
            .edit()
            .putString("pushRefreshStage", stage)
            .putLong("pushRefreshStageAt", System.currentTimeMillis())
            .apply();
    }

    public static void tokenChanged(Context context, String token) {
        tokenChanged(context, token, PushRefreshState.Provider.FCM);
    }

    public static void tokenChanged(Context context, String token, PushRefreshState.Provider provider) {
        try {
            // The token is stored before scheduling so the job sent afterwards carries it; a
            // failure is recorded as local-state-unavailable and not rethrown.
            state(context, provider).tokenChanged(token);
            schedule(context, provider);
        } catch (IOException | RuntimeException failure) {
            diagnostic(context, provider, "local-state-unavailable");
        }
    }

    /**
     * FCM stages go to the pushRefreshStage keys and every other provider's to
     * ruStoreRefreshStage, in the same preferences file.
     */
    static void diagnostic(Context context, PushRefreshState.Provider provider, String stage) {
        if (provider == PushRefreshState.Provider.FCM) {
            diagnostic(context, stage);
            return;
        }
        context.getSharedPreferences("talrerix-delivery-diagnostics", Context.MODE_PRIVATE)
            .edit()
            .putString("ruStoreRefreshStage", stage)
            .putLong("ruStoreRefreshStageAt", System.currentTimeMillis())
            .apply();
    }

    /**
     * A new Effects for each call, bound to the given context: cancel drops the provider's pending
     * job, while clearProvider and clearAll clear incoming-call state and report whether that
     * worked; FCM also clears the diagnostic probe.
     */
    private static ProviderSessionCoordinator.Effects effects(Context context) {
        return new ProviderSessionCoordinator.Effects() {
            @Override public void cancel(PushRefreshState.Provider provider) {
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                if (scheduler != null) scheduler.cancel(ProviderRefreshPolicy.jobId(provider));
            }

            @Override public boolean clearProvider(PushRefreshState.Provider provider) {
                if (provider == PushRefreshState.Provider.FCM) DiagnosticProbeReceiver.clear(context);
                return IncomingCallActions.revokeProvider(context, provider);
            }

            @Override public boolean clearAll() {
                DiagnosticProbeReceiver.clear(context);
                return IncomingCallActions.revokeAll(context);
            }
        };
    }

    public static boolean bind(
        Context context, String binding, String owner, long expires, String token
    ) {
        return bind(context, PushRefreshState.Provider.FCM, binding, owner, expires, token);
    }

    public static boolean bind(
        Context context, PushRefreshState.Provider provider, String binding, String owner,
        long expires, String token
    ) {
        // Binding and both revocation methods take this lock, so within this process a bind cannot
        // interleave with a revocation.
        synchronized (IncomingNotifications.class) {
            try {
                if (!ProviderSessionCoordinator.bind(
                    selected -> state(context, selected), effects(context), provider,
                    owner, binding, expires, token, System.currentTimeMillis()
                )) {
                    // A false result from the coordinator is turned into an exception so it takes
                    // the same diagnostic path as storage failures.
                    throw new IOException("Incoming cleanup incomplete");
                }
                // A schedule failure here also returns false, even though the coordinator has
                // already reported success.
                schedule(context, provider);
                return true;
            } catch (IOException | RuntimeException failure) {
                diagnostic(context, provider, "binding-failed");
                return false;
            }
        }
    }

    public static boolean revokeIfCurrent(
        Context context, PushRefreshState.Provider provider, String binding, String owner
    ) {
        synchronized (IncomingNotifications.class) {
            try {
                // The coordinator decides whether the given owner and binding are current;
                // exceptions become false with a conditional-revocation-failed stage.
                return ProviderSessionCoordinator.revokeIfCurrent(
                    selected -> state(context, selected), effects(context), provider,
                    owner, binding, System.currentTimeMillis()
                );
            } catch (IOException | RuntimeException failure) {
                diagnostic(context, provider, "conditional-revocation-failed");
                return false;
            }
        }
    }

    /** Revokes the bindings of every provider and clears their incoming state. */
    public static boolean revoke(Context context) {
        synchronized (IncomingNotifications.class) {
            // Exceptions are not caught here and reach the caller; a completed call's outcome is
            // recorded under the FCM stage keys.
            boolean inactive = ProviderSessionCoordinator.revokeAll(
                selected -> state(context, selected), effects(context)
            );
            diagnostic(context, inactive ? "revoked" : "revocation-or-incoming-cleanup-incomplete");
            return inactive;
        }
    }

    static String deliveryIdentity(Context context) {
        return deliveryIdentity(context, PushRefreshState.Provider.FCM);
    }

    static String deliveryIdentity(Context context, PushRefreshState.Provider provider) {
        try {
            // Callers cannot tell a failure to load state from a null identity returned by the
            // state.
            return state(context, provider).deliveryIdentity(System.currentTimeMillis());
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    public static boolean acceptsDelivery(Context context, Map<String, String> data) {
        return acceptsDelivery(context, data, PushRefreshState.Provider.FCM);
    }

    public static boolean acceptsDelivery(
        Context context, Map<String, String> data, PushRefreshState.Provider provider
    ) {
        // A missing data map or provider is rejected before any state is loaded.
        if (data == null || provider == null) return false;
        try {
            return state(context, provider).acceptsDelivery(
                data.get("notification_owner"), data.get("notification_binding"), System.currentTimeMillis());
        } catch (IOException | RuntimeException failure) {
            // Recorded under the FCM keys whatever the provider.
            diagnostic(context, "delivery-binding-unavailable");
            return false;
        }
    }

    public static void resume(Context context) {
        if (!allowed(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            diagnostic(context, "scheduler-unavailable");
            return;
        }
        for (PushRefreshState.Provider provider : PushRefreshState.Provider.values()) {
            // Only providers with no pending job are scheduled, because scheduling the same job id
            // again would replace a queued job and its generation.
            if (scheduler.getPendingJob(ProviderRefreshPolicy.jobId(provider)) == null) {
                try {
                    schedule(context, provider);
                } catch (IOException | RuntimeException failure) {
                    diagnostic(context, provider, "resume-schedule-failed");
                }
            }
        }
    }

    static void schedule(Context context) throws IOException {
        schedule(context, PushRefreshState.Provider.FCM);
    }

    static void schedule(Context context, PushRefreshState.Provider provider) throws IOException {
        if (!allowed(context)) return;
        long delay = state(context, provider).nextDelay(System.currentTimeMillis());
        // A negative delay means the state has nothing to refresh, so no job is queued.
        if (delay < 0) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            // Recorded under the FCM keys even when scheduling for RuStore.
            diagnostic(context, "scheduler-unavailable");
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putString("provider", provider.name());
        // Every scheduling gets a new random generation, which onStopJob matches against the
        // running Run.
        extras.putString("generation", UUID.randomUUID().toString());
        // Reusing the provider's job id replaces any earlier pending job; the job persists across
        // reboots, and retries start at 30 s and grow exponentially.
        diagnostic(context, provider, scheduler.schedule(new JobInfo.Builder(
            ProviderRefreshPolicy.jobId(provider), new ComponentName(context, PushRefreshJob.class))
            .setExtras(extras)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delay)
            .setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()) == JobScheduler.RESULT_SUCCESS ? "queued" : "schedule-rejected");
    }
}
