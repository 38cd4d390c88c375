/*
 * Keeps a call alive as a foreground service with an ongoing notification and an audio route, and
 * lets other code attach call presence and video upgrades to it. START and STOP intents go through
 * onStartCommand, where the policy decides which call id owns the service. The static entry points
 * videoMode, maintain and bindWeb reach the running instance through a weak reference and must be
 * called on the main thread, or they throw. maintain and bindWeb each attach a heartbeat with a
 * partial wake lock, tied to an ownership ticket. videoMode runs the prepare, commit, fallback and
 * abort steps of a video upgrade, each limited to 30 seconds.
 */
package app.talrerix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

public final class ActiveCallService extends Service {
  public static final String START = "app.talrerix.mobile.CALL_STARTED";
  public static final String STOP = "app.talrerix.mobile.CALL_STOPPED";
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at that instance; while it is
   * empty the static methods return false or do nothing.
   */
  private static WeakReference<ActiveCallService> instance = new WeakReference<>(null);
  private static final String CHANNEL = "talrerix-active-call-v1";
  private final ActiveCallPolicy policy = new ActiveCallPolicy();
  private final CallServiceOwnership ownership = new CallServiceOwnership();
  private PowerManager.WakeLock callWake;
  private NativeCallHeartbeat heartbeat;
  private NativeIncomingCallSession privatePresence;
  private NativeActiveCallProbe webPresence;
  private String presenceCall;
  private String presenceOwner;
  private Notification activeNotification;
  private boolean activeVideo;
  private boolean videoPrepared;
  private String videoTransaction;
  /**
   * Every transaction id prepared since the last START. A reused id or a 129th id is rejected, and
   * the set is cleared when a new call starts.
   */
  private final Set<String> videoTransactions = new HashSet<>();
  private long videoDeadline;
  /**
   * Raised by each prepare and by clearVideoTimer; the timeout lambda captures it so a stale timer
   * cannot abort a later prepare.
   */
  private long videoGeneration;
  private final Handler videoTimer = new Handler(Looper.getMainLooper());
  private CallAudioSession audioSession;

  /**
   * The session is created once and reused by later calls; begin(true) asks for a private route.
   */
  private void beginAudio(boolean video) {
    if (audioSession == null) audioSession = new CallAudioSession(new AndroidCallAudioPort(
        getSystemService(AudioManager.class)));
    // Audio-only calls need a private route; video calls may use the speaker.
    audioSession.begin(!video);
  }

  private void endAudio() {
    if (audioSession == null) return;
    // Exceptions are swallowed so that teardown paths keep going after audio fails.
    try { audioSession.end(); } catch (RuntimeException ignored) {}
  }

  private void clearVideoTimer() {
    videoTimer.removeCallbacksAndMessages(null);
    // Removing the callbacks alone would leave the deadline and prepared flag set; raising the
    // generation also disarms any timer lambda already queued.
    videoDeadline = 0L; videoGeneration += 1; videoPrepared = false;
  }

  /**
   * Returns true when the operation took effect. Any operation other than prepare must name the
   * current transaction, and the call must own the service, have a presence and a notification.
   */
  public static boolean videoMode(String call, String transaction, String operation) {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
    ActiveCallService service = instance.get();
    if (service == null || !service.policy.owns(call) || (service.webPresence == null && service.privatePresence == null)
        || service.activeNotification == null || !ActiveCallPolicy.valid(transaction)
        || (!"prepare".equals(operation) && !transaction.equals(service.videoTransaction))) return false;
    // Any RuntimeException, including one from startForeground, makes the call return false.
    try {
      if ("prepare".equals(operation)) {
        // Repeating prepare with the same transaction returns true until the deadline; after that
        // it aborts and returns false.
        if (service.videoPrepared) {
          if (!transaction.equals(service.videoTransaction)) return false;
          if (SystemClock.elapsedRealtime() >= service.videoDeadline) { videoMode(call, transaction, "abort"); return false; }
          return true;
        }
        // Video that was already committed, or started as video, answers prepare with true only
        // for the transaction that set it.
        if (service.activeVideo) return transaction.equals(service.videoTransaction);
        if (service.videoTransactions.contains(transaction) || service.videoTransactions.size() >= 128) return false;
        // The foreground type gains the camera before any state is recorded, so a throwing
        // startForeground leaves the state unchanged.
        if (Build.VERSION.SDK_INT >= 30) service.startForeground(218, service.activeNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else service.startForeground(218, service.activeNotification);
        service.videoTransaction = transaction; service.videoTransactions.add(transaction);
        // Example: prepare at elapsed time 100 000 ms gives a deadline of 130 000 ms.
        service.videoDeadline = SystemClock.elapsedRealtime() + 30_000L;
        long generation = ++service.videoGeneration;
        // The web probe gets the whole 30 000 ms window; a private presence only records the
        // transaction.
        if (service.webPresence != null) service.webPresence.prepareVideoUpgrade(30_000L, transaction);
        else service.privatePresence.rememberVideoUpgrade(transaction);
        service.activeVideo = true; service.videoPrepared = true;
        // An upgrade that is neither committed nor aborted in time is aborted here.
        service.videoTimer.postDelayed(() -> { if (service.policy.owns(call) && service.videoPrepared
            && service.videoGeneration == generation && SystemClock.elapsedRealtime() >= service.videoDeadline)
          videoMode(call, transaction, "abort"); }, 30_000L);
        return true;
      }
      // A commit after the deadline turns into an abort. clearVideoTimer resets videoPrepared, so
      // the call stays video with the camera type kept.
      if ("commit".equals(operation)) {
        if (!service.activeVideo) return false;
        if (service.videoPrepared && SystemClock.elapsedRealtime() >= service.videoDeadline) { videoMode(call, transaction, "abort"); return false; }
        if (service.webPresence != null) service.webPresence.finishVideoUpgrade(true);
        service.clearVideoTimer(); return true;
      }
      // Fallback drops to microphone-only whether or not an upgrade is pending.
      if ("fallback".equals(operation)) {
        if (Build.VERSION.SDK_INT >= 30) service.startForeground(218, service.activeNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else service.startForeground(218, service.activeNotification);
        if (service.webPresence != null) service.webPresence.finishVideoUpgrade(false);
        service.activeVideo = false; service.clearVideoTimer(); return true;
      }
      if ("abort".equals(operation)) {
        // With nothing prepared, abort cannot undo committed video, so it reports success only
        // when no video is active.
        if (!service.videoPrepared) return !service.activeVideo;
        if (Build.VERSION.SDK_INT >= 30) service.startForeground(218, service.activeNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else service.startForeground(218, service.activeNotification);
        if (service.webPresence != null) service.webPresence.finishVideoUpgrade(false);
        service.activeVideo = false; service.clearVideoTimer(); return true;
      }
      return false;
    } catch (RuntimeException error) { return false; }
  }

  /**
   * Closes the probe and heartbeat before releasing the wake lock. Ownership and the video timer
   * are left to the caller.
   */
  private void clearHeartbeat() {
    privatePresence = null;
    if (webPresence != null) { webPresence.close(); webPresence = null; }
    if (heartbeat != null) { heartbeat.close(); heartbeat = null; }
    if (callWake == null) return;
    try { if (callWake.isHeld()) callWake.release(); } catch (RuntimeException ignored) {}
    callWake = null;
  }

  /**
   * Attaches a private presence as the call heartbeat, replacing any earlier one; it is refused
   * unless the presence is in the ACTIVE phase.
   */
  public static boolean maintain(String call, NativeIncomingCallSession presence, Runnable lost) {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
    ActiveCallService service = instance.get();
    if (service == null || !service.policy.owns(call)
        || presence.phase() != NativeIncomingCallSession.Phase.ACTIVE) return false;
    service.clearHeartbeat(); service.privatePresence = presence;
    try {
      PowerManager power = service.getSystemService(PowerManager.class);
      if (power == null) return false;
      service.callWake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALRERIX:active-call");
      // Not reference counted, so one release frees it; the 60 000 ms timeout bounds it if it is
      // never re-armed.
      service.callWake.setReferenceCounted(false); service.callWake.acquire(60_000L);
      PowerManager.WakeLock wake = service.callWake;
      // Callbacks compare against this ticket, so those from a replaced attachment do nothing.
      CallServiceOwnership.Ticket ticket = service.ownership.attach(call, lost);
      // The arguments are a liveness check that holds while refresh reports "active", a re-arm
      // step, a loss handler, a test that matches only a Failure with reason
      // CALL_STATUS_UNAVAILABLE, and 30 000 ms.
      service.heartbeat = new NativeCallHeartbeat(
          () -> "active".equals(presence.refresh().status),
          () -> {
            // Revalidate immediately before re-arming so a stale owner never gets
            // a fresh wake lock.
            if (!service.policy.owns(call) || !service.ownership.current(ticket)) throw new IllegalStateException();
            wake.acquire(60_000L);
          },
          () -> new Handler(Looper.getMainLooper()).post(() -> {
            if (service.policy.owns(call) && service.ownership.current(ticket)) {
              service.clearHeartbeat(); service.ownership.fail(ticket);
            }
          }),
          error -> error instanceof NativeIncomingCallSession.Failure
              && "CALL_STATUS_UNAVAILABLE".equals(
                  ((NativeIncomingCallSession.Failure) error).reason),
          30_000L);
      service.heartbeat.start();
      return true;
    } catch (RuntimeException error) { service.clearHeartbeat(); return false; }
  }

  /**
   * Attaches a web probe for call id and owner. request is echoed to callback with "confirmed",
   * "lost", "failed" or "ended". After the first bind, only the same id and owner are accepted
   * until the next START resets them.
   */
  public static boolean bindWeb(String call, String id, String owner, String request,
      BiConsumer<String, String> callback) {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
    ActiveCallService service = instance.get();
    if (service == null || !service.policy.owns(call) || !ActiveCallPolicy.valid(id)
        || !NativeCallRejectPolicy.validOwner(owner) || !ActiveCallPolicy.valid(request)
        || callback == null || (service.presenceCall != null
            && (!service.presenceCall.equals(id) || !service.presenceOwner.equals(owner)))) return false;
    // Drops any earlier attachment for this call before the new ticket is attached.
    service.ownership.release(call);
    service.clearHeartbeat();
    service.presenceCall = id; service.presenceOwner = owner;
    // Written by the liveness lambda and read by the ownership callback: confirmed tells "lost"
    // from "failed", and ended marks a probe that saw the call end.
    AtomicBoolean confirmed = new AtomicBoolean();
    AtomicBoolean ended = new AtomicBoolean();
    // If a runtime failure occurs while binding, the heartbeat is cleared and the ownership is
    // released.
    try {
      PowerManager power = service.getSystemService(PowerManager.class);
      if (power == null) return false;
      service.callWake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TALRERIX:media-presence");
      service.callWake.setReferenceCounted(false); service.callWake.acquire(60_000L);
      PowerManager.WakeLock wake = service.callWake;
      // An ended call also stops the service before reporting "ended"; otherwise the result is
      // "lost" if the call was ever confirmed and "failed" if not.
      CallServiceOwnership.Ticket ticket = service.ownership.attach(call, () -> {
        service.clearHeartbeat();
        if (ended.get()) { stopOwned(call); callback.accept(request, "ended"); return; }
        callback.accept(request, confirmed.get() ? "lost" : "failed");
      });
      // The probe starts in video mode only for committed video, meaning active but no longer
      // prepared.
      NativeActiveCallProbe probe = new NativeActiveCallProbe(id, owner,
          service.activeVideo && !service.videoPrepared,
          () -> CookieManager.getInstance().getCookie(DemoEndpoint.ORIGIN),
          () -> service.policy.owns(call) && service.ownership.current(ticket));
      probe.rememberVideoUpgrade(service.videoTransaction);
      // A pending upgrade is carried over with what remains of its window, at least 1 ms. Example:
      // deadline 130 000 at 125 000 gives 5 000.
      if (service.videoPrepared) {
        probe.prepareVideoUpgrade(Math.max(1L, service.videoDeadline - SystemClock.elapsedRealtime()));
      }
      service.webPresence = probe;
      service.heartbeat = new NativeCallHeartbeat(() -> {
        boolean active = probe.active();
        if (!active) ended.set(true);
        // compareAndSet sends "confirmed" at most once per binding.
        if (active && confirmed.compareAndSet(false, true)) {
          new Handler(Looper.getMainLooper()).post(() -> {
            if (service.policy.owns(call) && service.ownership.current(ticket)) {
              callback.accept(request, "confirmed");
            }
          });
        }
        return active;
      }, () -> {
        if (!service.policy.owns(call) || !service.ownership.current(ticket)) throw new IllegalStateException();
        wake.acquire(60_000L);
      }, () -> new Handler(Looper.getMainLooper()).post(() -> {
        if (service.policy.owns(call) && service.ownership.current(ticket)) {
          service.ownership.fail(ticket);
        }
      }));
      service.heartbeat.start();
      return true;
    } catch (RuntimeException error) { service.clearHeartbeat(); service.ownership.release(call); return false; }
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = new WeakReference<>(this);
  }

  /**
   * Can be called from any thread and runs on the main thread. It acts only when policy.end
   * accepts this call, so a stale id cannot stop a newer call.
   */
  public static void stopOwned(String call) {
    Runnable task = () -> {
      ActiveCallService service = instance.get();
      if (service != null && service.policy.end(call)) {
        service.ownership.release(call);
        service.clearHeartbeat();
        service.clearVideoTimer();
        service.stopForeground(true); service.stopSelf();
      }
    };
    if (Looper.myLooper() == Looper.getMainLooper()) task.run();
    else new Handler(Looper.getMainLooper()).post(task);
  }

  /**
   * Code 1 accepts and 0 rejects; an intent without an "ack" receiver gets no reply.
   */
  private void acknowledge(Intent intent, int code) {
    ResultReceiver receiver = intent.getParcelableExtra("ack");
    if (receiver != null) receiver.send(code, Bundle.EMPTY);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no call to run, so the service stops.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String call = intent.getStringExtra("call");
    if (STOP.equals(intent.getAction())) {
      // A STOP for another call while one is still active is ignored.
      if (policy.end(call) || !policy.active()) {
        ownership.release(call);
        clearHeartbeat();
        endAudio();
        stopForeground(true); stopSelf();
      }
      return START_NOT_STICKY;
    }
    if (START.equals(intent.getAction()) && policy.owns(call) && heartbeat != null) {
      // A repeated start for the call that already holds a heartbeat is acknowledged as-is.
      acknowledge(intent, 1);
      return START_NOT_STICKY;
    }
    // Computed before beginLatest, which can change the owning call.
    boolean replacingOther = policy.active() && !policy.owns(call);
    // A wrong action or a call refused by beginLatest is rejected; the service stops only if no
    // call remains active.
    if (!START.equals(intent.getAction()) || !policy.beginLatest(call)) {
      acknowledge(intent, 0); if (!policy.active()) stopSelf(); return START_NOT_STICKY;
    }
    if (replacingOther) {
      // Revoke the previous call's ownership and audio route before this call takes over.
      ownership.lost();
      endAudio();
    }
    // The new call starts from a clean state: no heartbeat, no pending upgrade, no used
    // transactions and no web binding.
    clearHeartbeat();
    boolean video = intent.getBooleanExtra("video", false);
    activeVideo = video;
    clearVideoTimer();
    videoTransaction = null;
    videoTransactions.clear();
    presenceCall = null; presenceOwner = null;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Without a NotificationManager the service cannot go to the foreground, so the call is
    // dropped.
    if (manager == null) { acknowledge(intent, 0); policy.clear(); stopSelf(); return START_NOT_STICKY; }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL, "Текущий звонок",
          NotificationManager.IMPORTANCE_LOW);
      channel.setSound(null, null); manager.createNotificationChannel(channel);
    }
    Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(DemoEndpoint.APP + "#calls"));
    launch.setClassName(getPackageName(), getPackageName() + ".MainActivity");
    launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String privateToken = intent.getStringExtra("private_return");
    // Private calls return through the incoming-call activity with their return token.
    Intent mediaReturn = ActiveCallPolicy.valid(privateToken) ? new Intent(this, IncomingCallActivity.class)
        .setAction("app.talrerix.mobile.RETURN_CALL")
        .setData(Uri.parse("talrerix-call:" + call)).putExtra("call_id", call)
        .putExtra("return_token", privateToken)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) : launch;
    // Request code 218 with FLAG_UPDATE_CURRENT reuses one slot, so each start replaces the
    // previous return target.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 218, mediaReturn,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("TALRERIX · идёт звонок")
        .setContentText("Нажмите, чтобы вернуться к разговору")
        .setContentIntent(contentIntent).setOngoing(true)
        .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
        .build();
    // Camera is added only for a video start. If startForeground or the audio start fails, the
    // call is rejected, the policy cleared and the service stopped.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(218, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0));
      else startForeground(218, notification);
      beginAudio(video);
      // Set only after the service is in the foreground; videoMode refuses to act while it is
      // null.
      activeNotification = notification;
      acknowledge(intent, 1);
    } catch (RuntimeException error) {
      endAudio();
      acknowledge(intent, 0); policy.clear(); stopForeground(true); stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // The call ends together with the removed task.
    ownership.lost(); clearHeartbeat(); clearVideoTimer(); endAudio();
    // Clearing the policy first makes later stopOwned or STOP calls find no owned call.
    policy.clear(); stopForeground(true); stopSelf();
  }

  @Override public void onDestroy() {
    ownership.lost(); clearHeartbeat(); clearVideoTimer(); endAudio();
    // A newer instance already in the reference is left in place.
    if (instance.get() == this) instance.clear();
    policy.clear(); stopForeground(true); super.onDestroy();
  }

  @Override public IBinder onBind(Intent ignored) { return null; }
}
