/*
 * Drives a native APK update for one activity. beginRequest downloads and verifies an archive on a
 * worker thread and records it in private preferences as ready; installPrepared or request hands
 * it to the installer; resume and reportResult pick up results when the app returns to the
 * foreground. The busy flag lets one worker run at a time, and each phase goes to an optional
 * listener and, when the page URL is trusted, to a talrerix-update-result DOM event. The static
 * foreground reference and pausedAt are shared across instances so quietMillis can tell how long
 * the app has been in the background.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Stores and installs only an already-verified native APK update. */
public final class NativeAppUpdater {
  /**
   * Replaced by each resume; held weakly so the updater of a destroyed activity can be collected.
   */
  private static WeakReference<NativeAppUpdater> foreground = new WeakReference<>(null);
  // Monotonic time of the last pause; zero until a pause happens in this process.
  private static volatile long pausedAt;

  private final Activity activity;
  private final Bridge bridge;
  private final SharedPreferences state;
  /**
   * Lets at most one download, install or resume worker run at once; each worker clears it in
   * finally.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private volatile boolean resumed;
  private Consumer<String> phaseListener;
  /**
   * Reassigned on worker threads by download and verify, and install uses whichever file was set
   * last.
   */
  private File archive;

  public NativeAppUpdater(Activity activity, Bridge bridge) {
    this.activity = activity;
    this.bridge = bridge;
    state = activity.getSharedPreferences("talrerix-app-update", Activity.MODE_PRIVATE);
    File cache = new File(activity.getCacheDir(), "app-updates");
    cache.mkdirs();
    archive = new File(cache, "talrerix-update.apk");
  }

  public boolean isBusy() { return busy.get(); }
  public void onPhase(Consumer<String> listener) { phaseListener = listener; }

  private void emit(String phase) {
    // Delivered on the UI thread because the listener and the WebView are used there.
    activity.runOnUiThread(() -> {
      Consumer<String> listener = phaseListener;
      if (listener != null) listener.accept(phase);
      // The page only receives the phase while its origin is trusted.
      if (!activity.isDestroyed() && MediaPermissionPolicy.trusted(bridge.getWebView().getUrl())) {
        bridge.getWebView().evaluateJavascript("window.dispatchEvent(new CustomEvent("
          + "'talrerix-update-result',{detail:{phase:'" + phase + "'}}))", null);
      }
    });
  }

  public void pause() {
    resumed = false;
    pausedAt = SystemClock.elapsedRealtime();
  }

  /**
   * Returns 0 while the foreground updater is resumed, Long.MAX_VALUE if no pause has happened in
   * this process, and otherwise the milliseconds since the last pause; for example, a pause at
   * 10,000 with the clock at 25,000 gives 15,000.
   */
  public static long quietMillis() {
    NativeAppUpdater updater = foreground.get();
    if (updater != null && updater.resumed) return 0L;
    if (pausedAt == 0L) return Long.MAX_VALUE;
    return Math.max(0L, SystemClock.elapsedRealtime() - pausedAt);
  }

  public String status() {
    JSONObject value = new JSONObject();
    try {
      PackageManager manager = activity.getPackageManager();
      PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
      // getLongVersionCode exists from API 28; older devices use the int versionCode.
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
      String hash = state.getString("ready-hash", "");
      String path = state.getString("ready-path", "");
      // Ready needs a path and hash accepted by the policy, a recorded code strictly newer than
      // the installed one, and the digest-named archive still in the cache; ready-code 42 with 42
      // installed is not ready.
      boolean ready = AppUpdatePolicy.request(path, hash)
        && state.getLong("ready-code", 0L) > code
        && new File(new File(activity.getCacheDir(), "app-updates"), hash + ".apk").isFile();
      value.put("installedCode", code).put("installedVersion", info.versionName)
        .put("ready", ready);
      if (ready) value.put("path", path).put("sha256", hash);
      String result = state.getString("install-result", "");
      value.put("result", result);
      long completed = state.getLong("completed-code", 0L);
      // completedCode is reported once the installed code has reached it, and it stays until
      // acknowledgeUpdate removes it.
      if (completed > 0L && code >= completed) value.put("completedCode", completed);
    } catch (Exception ignored) {
      // Whatever was collected so far is still returned.
    }
    return value.toString();
  }

  /** Shows a pending install confirmation in the foreground updater. */
  public static void confirmIfForeground() {
    NativeAppUpdater updater = foreground.get();
    // Posted to the UI thread because confirmPending starts an activity.
    if (updater != null) updater.activity.runOnUiThread(updater::confirmPending);
  }

  private void confirmPending() {
    // When the activity is paused or going away, takeConfirmation is not called at all.
    if (!resumed || activity.isDestroyed() || activity.isFinishing()) return;
    Intent confirmation = AppUpdateReceiver.takeConfirmation();
    if (confirmation == null) return;
    try {
      activity.startActivity(confirmation);
      emit("installer");
    } catch (RuntimeException error) {
      // If the installer screen cannot be launched, the page is told that confirmation is still
      // required.
      emit("confirmation-required");
    }
  }

  private void reportResult() {
    long target = state.getLong("target-code", 0L);
    if (target <= 0L) return;
    try {
      PackageInfo info = activity.getPackageManager()
        .getPackageInfo(activity.getPackageName(), 0);
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
      // Reaching the target code counts as success: the marker moves to completed-code, the
      // install keys are removed with a synchronous commit, and the cached archives are cleared.
      if (code >= target) {
        state.edit().putLong("completed-code", target).remove("target-code")
          .remove("install-result").remove("session-id").remove("hash").commit();
        VerifiedAppUpdate.cleanCache(activity, null);
        emit("updated");
        return;
      }
      String result = state.getString("install-result", "");
      // Only the confirmation-required and failed results are reported; any other stored result is
      // left without a phase.
      if ("confirmation-required".equals(result)) {
        // Reopen the pending confirmation.
        emit("confirmation-required");
        confirmPending();
      } else if ("failed".equals(result)) {
        emit("failed");
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      // Without the installed package no result is reported.
    }
  }

  /** Clears the completion marker once the installed version has reached the target. */
  public void acknowledgeUpdate(long target) {
    try {
      PackageInfo info = activity.getPackageManager()
        .getPackageInfo(activity.getPackageName(), 0);
      long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode() : info.versionCode;
      // Removed only for the exact completed target and only once the running code has reached it;
      // acknowledging 41 while completed-code is 42 keeps the marker.
      if (target > 0L && code >= target
        && state.getLong("completed-code", 0L) == target) {
        state.edit().remove("completed-code").commit();
      }
    } catch (PackageManager.NameNotFoundException ignored) {
      // Keep the completion marker if the running package cannot be proven.
    }
  }

  private void verify(String sha) throws Exception {
    // Cached archives are named by their digest.
    if (sha == null || !sha.matches("[a-f0-9]{64}")) throw new Exception("digest");
    // archive points at the digest-named cache file before the check, so a later install uses the
    // file that was verified.
    archive = new File(new File(activity.getCacheDir(), "app-updates"), sha + ".apk");
    VerifiedAppUpdate.verify(activity, archive, sha);
  }

  public boolean isPrepared(String path, String sha) {
    try {
      JSONObject status = new JSONObject(status());
      return AppUpdatePolicy.request(path, sha) && status.optBoolean("ready", false)
        && path.equals(status.optString("path"))
        && sha.equals(status.optString("sha256"));
    } catch (Exception ignored) {
      return false;
    }
  }

  public void request(String path, String sha) {
    beginRequest(path, sha, true);
  }

  /** Downloads and verifies an update without installing it. */
  public boolean prepare(String path, String sha) {
    return beginRequest(path, sha, false);
  }

  private boolean beginRequest(String path, String sha, boolean confirmImmediately) {
    // An invalid request, or any call while another worker holds busy, returns false with no phase
    // emitted.
    if (!AppUpdatePolicy.request(path, sha) || !busy.compareAndSet(false, true)) {
      return false;
    }
    emit("downloading");
    new Thread(() -> {
      boolean ready = false;
      try {
        archive = VerifiedAppUpdate.download(activity, path, sha,
          () -> activity.isDestroyed());
        verify(sha);
        // The code returned by verification is stored as ready-code, which status() compares with
        // the installed code.
        long code = VerifiedAppUpdate.verify(activity, archive, sha);
        // commit is used instead of apply so that a failed write stops the flow before the update
        // is reported as ready.
        if (!state.edit().putString("hash", sha).putString("ready-hash", sha)
          .putString("ready-path", path).putLong("ready-code", code).commit()) {
          throw new IOException("ready-state");
        }
        ready = true;
        // For request() installation follows at once, and verified is not emitted.
        if (confirmImmediately) {
          install(true);
          ready = false;
        }
      } catch (Exception ignored) {
        emit("failed");
      } finally {
        busy.set(false);
      }
      // Emitted after busy is cleared, so a listener reacting to verified can start
      // installPrepared right away.
      if (ready) emit("verified");
    }, "talrerix-apk-prepare").start();
    return true;
  }

  /** Installs an already prepared and verified APK. */
  public boolean installPrepared(String path, String sha) {
    // isPrepared re-reads status(), so the path and digest must match the stored ready entry and
    // the cached file must still exist.
    if (!isPrepared(path, sha) || !busy.compareAndSet(false, true)) return false;
    new Thread(() -> {
      try {
        verify(sha);
        // install and resume() read the digest back from this key.
        state.edit().putString("hash", sha).commit();
        install(true);
      } catch (Exception ignored) {
        emit("failed");
      } finally {
        busy.set(false);
      }
    }, "talrerix-apk-install").start();
    return true;
  }

  private void install(boolean allowInteractive) {
    // When the activity is going away, no phase is emitted.
    if (activity.isDestroyed() || activity.isFinishing()) return;
    try {
      // Installing is refused while audio is in a non-normal mode or recording.
      AudioManager audio = activity.getSystemService(AudioManager.class);
      if (audio == null || audio.getMode() != AudioManager.MODE_NORMAL
        || !audio.getActiveRecordingConfigurations().isEmpty()) {
        emit("media-busy");
        return;
      }
      // From API 26 on, installing needs this app's grant to install unknown apps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
        // resume() passes false, so coming back from settings without the grant does not open the
        // settings screen again.
        if (!allowInteractive) {
          emit("install-permission-denied");
          return;
        }
        // The flag makes resume() retry the install once the user comes back from the settings
        // screen.
        state.edit().putBoolean("awaiting-permission", true).apply();
        activity.runOnUiThread(() -> {
          try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())));
          } catch (RuntimeException error) {
            emit("failed");
          }
        });
        emit("install-permission");
        return;
      }
      // The installer's returned string is emitted as the phase.
      emit(AppUpdateInstaller.install(activity, archive,
        state.getString("hash", ""), true));
    } catch (Exception ignored) {
      emit("failed");
    }
  }

  public void resume() {
    resumed = true;
    // This updater becomes the target of confirmIfForeground and quietMillis.
    foreground = new WeakReference<>(this);
    reportResult();
    if (!state.getBoolean("awaiting-permission", false)) return;
    // The flag is cleared before busy is checked, so if another worker is running no retry happens
    // on this resume.
    state.edit().putBoolean("awaiting-permission", false).apply();
    String sha = state.getString("hash", "");
    if (!busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      try {
        verify(sha);
        install(false);
      } catch (Exception ignored) {
        emit("failed");
      } finally {
        busy.set(false);
      }
    }, "talrerix-apk-resume").start();
  }
}
