/*
 * Stages a verified APK in a PackageInstaller session for this package and commits it, returning a
 * short status string for expected outcomes instead of throwing. AppUpdateInstallGate serializes
 * the work, and it is always released once acquire has succeeded. Automatic attempts must pass the
 * gate's policy before copying and a second foreground, quiet and media check after copying;
 * user-initiated attempts skip both. Before committing, the session id, target code and hash are
 * written to the "talrerix-app-update" preferences, which AppUpdateReceiver reads to match the
 * result broadcast and record its status.
 */
package app.talrerix.mobile;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.media.AudioManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

public final class AppUpdateInstaller {
    private AppUpdateInstaller() {}

    /**
     * The media counts as busy when no AudioManager is available, when the audio mode is anything
     * other than normal, or when any recording is active.
     */
    private static boolean mediaBusy(Context context) {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        return audioManager == null ||
            audioManager.getMode() != AudioManager.MODE_NORMAL ||
            !audioManager.getActiveRecordingConfigurations().isEmpty();
    }

    /**
     * getMyMemoryState fills in this process's importance, where lower values mean more important,
     * so any value at or below IMPORTANCE_VISIBLE means the app is in the foreground or visible.
     */
    private static boolean foreground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * True only when the last recorded result belongs to this same hash and was an abort, block,
     * invalid or incompatible failure. The hash comes from install-status-hash, or from
     * auto-attempt-hash when no status hash is stored. A missing install-status defaults to
     * STATUS_SUCCESS, so an attempt that has no result yet is never treated as denied.
     */
    private static boolean denied(SharedPreferences preferences, String hash) {
        if (!hash.equals(preferences.getString("install-status-hash", preferences.getString("auto-attempt-hash", "")))) return false;
        int status = preferences.getInt("install-status", PackageInstaller.STATUS_SUCCESS);
        return status == PackageInstaller.STATUS_FAILURE_ABORTED
            || status == PackageInstaller.STATUS_FAILURE_BLOCKED
            || status == PackageInstaller.STATUS_FAILURE_INVALID
            || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE;
    }

    public static String install(Context context, File apk, String hash, boolean userInitiated) throws Exception {
        // The cancellation check in this form always answers false.
        return install(context, apk, hash, userInitiated, () -> false);
    }

    public static String install(
        Context context,
        File apk,
        String hash,
        boolean userInitiated,
        BooleanSupplier cancelled
    ) throws Exception {
        // Checked before acquiring the gate so that this early return never needs a matching
        // release.
        if (cancelled.getAsBoolean()) return "cancelled";
        if (!AppUpdateInstallGate.acquire()) return "update-busy";
        try {
        SharedPreferences preferences = context.getSharedPreferences("talrerix-app-update", Context.MODE_PRIVATE);
        if (!userInitiated && !preferences.getBoolean("automatic-install", true)) {
            return "automatic-disabled";
        }
        // Verification runs before anything is staged, and the gate compares the version code it
        // returns against the installed code.
        long targetCode = VerifiedAppUpdate.verify(context, apk, hash);
        PackageInfo currentPackage = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        // getLongVersionCode exists only from API 28, so older releases fall back to the int
        // versionCode.
        long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? currentPackage.getLongVersionCode()
            : currentPackage.versionCode;
        // Below API 26 there is no per-app install permission to query, so installing is treated
        // as allowed.
        boolean canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || context.getPackageManager().canRequestPackageInstalls();
        // Media activity is checked before the permission, so it is reported even for a user
        // request that also lacks permission.
        if (mediaBusy(context)) return "media-busy";
        if (!canInstall) return "install-permission-denied";
        if (!userInitiated && !AppUpdateInstallGate.automatic(
            targetCode,
            currentCode,
            foreground(),
            false,
            canInstall,
            denied(preferences, hash),
            NativeAppUpdater.quietMillis()
        )) {
            return "deferred";
        }

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // A value of -1 means no session was recorded. A still-live session blocks a new automatic
        // attempt, while a user request abandons it and starts over.
        int existingSession = preferences.getInt("session-id", -1);
        if (existingSession >= 0 && installer.getSessionInfo(existingSession) != null) {
            if (!userInitiated) return "already-pending";
            installer.abandonSession(existingSession);
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        // From API 31 a user request asks for the installer prompt, and an automatic one asks to
        // proceed without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(
                userInitiated
                    ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            );
        }
        int session = installer.createSession(params);
        // Stays false on every early return or exception, so the finally block abandons the
        // half-staged session.
        boolean committed = false;
        try (PackageInstaller.Session transaction = installer.openSession(session)) {
            try (
                FileInputStream input = new FileInputStream(apk);
                OutputStream output = transaction.openWrite("base.apk", 0, apk.length())
            ) {
                byte[] buffer = new byte[32 * 1024];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    // Cancellation is polled once per 32 KiB chunk, so copying a large APK can
                    // stop partway.
                    if (cancelled.getAsBoolean()) return "cancelled";
                    output.write(buffer, 0, count);
                }
                // Flushes the written bytes into the session before the stream closes and the
                // session is committed.
                transaction.fsync(output);
            }
            if (cancelled.getAsBoolean()) return "cancelled";
            // The copy can take a while, so the setting and the deferral conditions are checked
            // again just before commit.
            if (!userInitiated && !preferences.getBoolean("automatic-install", true)) {
                return "automatic-disabled";
            }

            if (!userInitiated &&
                (foreground() || NativeAppUpdater.quietMillis() < 120_000L || mediaBusy(context))) {
                return "deferred";
            }

            // Removing the old result, status and status hash means that denied() and the receiver
            // see only this attempt.
            SharedPreferences.Editor editor = preferences.edit()
                .putInt("session-id", session)
                .putLong("target-code", targetCode)
                .putString("hash", hash)
                .remove("install-result")
                .remove("install-status")
                .remove("install-status-hash");
            // denied() falls back to auto-attempt-hash until the receiver writes
            // install-status-hash.
            if (!userInitiated) editor.putString("auto-attempt-hash", hash);
            // commit() is synchronous, so session-id is stored before the result broadcast can
            // arrive. If the write fails, committed stays false and the session is abandoned.
            if (!editor.commit()) throw new IOException("update-state");

            Intent action = new Intent(context, AppUpdateReceiver.class)
                .setAction("app.talrerix.mobile.UPDATE_RESULT");
            // PackageInstaller adds the session id and status as extras, which requires a mutable
            // PendingIntent from API 31.
            int mutability = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
            // Using the session id as the request code gives each session its own PendingIntent
            // instead of reusing an earlier one.
            PendingIntent result = PendingIntent.getBroadcast(
                context,
                session,
                action,
                PendingIntent.FLAG_UPDATE_CURRENT | mutability
            );
            transaction.commit(result.getIntentSender());
            committed = true;
            // The outcome arrives later as a broadcast to AppUpdateReceiver.
            return "installing";
        } finally {
            if (!committed) installer.abandonSession(session);
        }
        } finally {
            // Runs on every path after a successful acquire, including exceptions.
            AppUpdateInstallGate.release();
        }
    }
}
