/*
 * Handles the install-result broadcast delivered through the PendingIntent that AppUpdateInstaller
 * registers. Results for any session other than the stored one are dropped. A confirmation request
 * is held in a static field for a later takeConfirmation call, and a final status is written to
 * preferences, where AppUpdateInstaller.denied reads it.
 */
package app.talrerix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public final class AppUpdateReceiver extends BroadcastReceiver {
    /**
     * Guarded by the class monitor, this field holds at most one confirmation, and a newer one
     * replaces an older one.
     */
    private static Intent pendingConfirmation;

    /**
     * Hands out the held intent only once, so a second call returns null until another
     * confirmation arrives.
     */
    static synchronized Intent takeConfirmation() {
        Intent intent = pendingConfirmation;
        pendingConfirmation = null;
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"app.talrerix.mobile.UPDATE_RESULT".equals(intent.getAction())) return;

        SharedPreferences preferences = context.getSharedPreferences("talrerix-app-update", Context.MODE_PRIVATE);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The two defaults differ (-1 and -2), so a broadcast without a session id cannot match
        // when no session is stored. Results from abandoned earlier sessions are also ignored.
        if (session != preferences.getInt("session-id", -2)) return;

        // A missing status is treated as a generic failure.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        );
        // The confirmation step stores no install-status, so denied() is unaffected until a final
        // result arrives.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                synchronized (AppUpdateReceiver.class) {
                    pendingConfirmation = confirmation;
                }
                preferences.edit()
                    .putString("install-result", "confirmation-required")
                    .apply();
                NativeAppUpdater.confirmIfForeground();
            }
            return;
        }

        // Pairs the status with the hash saved at commit time, so denied() can tell which update
        // the failure belongs to.
        preferences.edit()
            .putInt("install-status", status)
            .putString("install-status-hash", preferences.getString("hash", ""))
            .putString("install-result", status == PackageInstaller.STATUS_SUCCESS ? "success" : "failed")
            .apply();

        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdateJob.clearReadyNotice(context);
        }
    }
}
