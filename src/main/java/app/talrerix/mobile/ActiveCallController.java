/*
 * Runs one call's lifecycle on the main thread. begin checks foreground state, the trusted
 * supplier and permissions, records the call as active and starts a foreground service. The
 * service's acknowledgement then either confirms the call, ends it, or, for audio-only calls,
 * first routes audio to a private device. end and close undo the route, the volume stream and the
 * service in the same order. speaker changes the audio route and, from API 31, polls briefly until
 * the device takes effect, keeping at most one route change pending. Outcomes are reported as
 * state strings through the callbacks.
 */
package app.talrerix.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

public final class ActiveCallController {
    private final Activity activity;
    private final BooleanSupplier trusted;
    private final BiConsumer<String, String> status;
    private final Handler routeTimer = new Handler(Looper.getMainLooper());
    /**
     * Id of the call this controller owns, or null. Most entry points compare request ids against
     * it so that requests for other calls are dropped.
     */
    private String active;
    /**
     * Set by close and never reset, so every later begin, videoMode, presence or speaker request
     * fails.
     */
    private boolean closed;
    private boolean foreground;
    /**
     * Guards volumeBefore so the original stream is saved once and restored once.
     */
    private boolean volumeOwned;
    /**
     * routeChanged records that speaker altered the route. legacySpeakerBefore holds the
     * speakerphone state from before the first change, used below API 31.
     */
    private boolean routeChanged;
    private boolean legacySpeakerBefore;
    private int volumeBefore;
    /**
     * Request id of the route change still being verified. While it is non-null, further speaker
     * requests fail at once.
     */
    private String routeTicket;
    private BiConsumer<String, String> routeResult;
    private String privateReturn;

    public ActiveCallController(Activity activity, BooleanSupplier trusted, BiConsumer<String, String> status) {
        this.activity = activity;
        this.trusted = trusted;
        this.status = status;
    }

    /**
     * Must run on the main thread while no call is active, otherwise it throws
     * IllegalStateException. The id is sent with the next begin as the private_return extra.
     */
    public void privateReturn(String call) {
        if (Looper.myLooper() != Looper.getMainLooper() || active != null || !ActiveCallPolicy.valid(call)) throw new IllegalStateException();
        privateReturn = call;
    }

    public void foreground(boolean value) { foreground = value; }

    /**
     * An invalid id is ignored without a report, while any other failed check reports failed.
     * Calling begin again with the id already active passes the checks and starts the service
     * again.
     */
    public void begin(String call, boolean video) {
        activity.runOnUiThread(() -> {
            if (!ActiveCallPolicy.valid(call)) return;
            if (closed ||
                !foreground ||
                !trusted.getAsBoolean() ||
                !granted(Manifest.permission.RECORD_AUDIO) ||
                video && !granted(Manifest.permission.CAMERA) ||
                active != null && !active.equals(call)) {
                status.accept(call, "failed");
                return;
            }
            active = call;
            Intent intent = new Intent(activity, ActiveCallService.class)
                .setAction(ActiveCallService.START)
                .putExtra("call", call)
                .putExtra("video", video);
            String privateCall = privateReturn;
            if (privateCall != null) intent.putExtra("private_return", privateCall);
            // The service answers through this receiver on the main looper, where code 1 means
            // started. If the call ended or changed in the meantime, the service is stopped for
            // this id instead.
            intent.putExtra("ack", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override protected void onReceiveResult(int code, Bundle bundle) {
                    if (closed || !call.equals(active)) {
                        ActiveCallService.stopOwned(call);
                        return;
                    }
                    if (code != 1) {
                        end(call);
                        status.accept(call, "failed");
                        return;
                    }
                    callVolume();
                    if (video) {
                        status.accept(call, "confirmed");
                        return;
                    }
                    // Audio-only calls are confirmed only after routing to a private device
                    // succeeds, using a fresh UUID as the route request id. Any other resulting
                    // state ends the call.
                    speaker(call, UUID.randomUUID().toString(), false, (result, state) -> {
                        if (closed || !call.equals(active)) return;
                        if ("private".equals(state)) status.accept(call, "confirmed");
                        else {
                            end(call);
                            status.accept(call, "failed");
                        }
                    });
                }
            });
            // If starting the service throws, end rolls back the active id before failed is
            // reported.
            try {
                if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
                else activity.startService(intent);
            } catch (RuntimeException exception) {
                end(call);
                status.accept(call, "failed");
            }
        });
    }

    /**
     * Ids other than the active call are ignored. A pending route request is answered failed
     * before the route is cleared, then the volume stream is restored and the service stopped.
     */
    public void end(String call) {
        activity.runOnUiThread(() -> {
            if (!ActiveCallPolicy.valid(call) || !call.equals(active)) return;
            active = null;
            finishRoute("failed");
            clearRoute();
            restoreVolume();
            ActiveCallService.stopOwned(call);
        });
    }

    /**
     * Foreground state and camera permission are required only for prepare. Other modes need just
     * a matching active call and microphone permission.
     */
    public void videoMode(String call, String request, String client, String mode, BiConsumer<String, String> result) {
        activity.runOnUiThread(() -> {
            if (!ActiveCallPolicy.valid(request) || !ActiveCallPolicy.valid(client)) return;
            if (closed ||
                "prepare".equals(mode) && !foreground ||
                !trusted.getAsBoolean() ||
                active == null || !active.equals(call) ||
                !granted(Manifest.permission.RECORD_AUDIO) ||
                "prepare".equals(mode) && !granted(Manifest.permission.CAMERA)) {
                result.accept(request, "failed");
                return;
            }
            result.accept(request, ActiveCallService.videoMode(call, client, mode) ? "confirmed" : "failed");
        });
    }

    /**
     * bindWeb comes last in the condition, so it runs only after every other check passes, and a
     * false return reports failed. Its callback may fire later: ended ends the call, and confirmed
     * posts the accepted notification for the ticket, ignoring errors so the result still reaches
     * the caller.
     */
    public void presence(String call, String ticket, String caller, String request, BiConsumer<String, String> result) {
        activity.runOnUiThread(() -> {
            if (!ActiveCallPolicy.valid(request)) return;
            if (closed ||
                !trusted.getAsBoolean() ||
                active == null || !active.equals(call) ||
                !ActiveCallPolicy.valid(ticket) ||
                !NativeCallRejectPolicy.validOwner(caller) ||
                !ActiveCallService.bindWeb(call, ticket, caller, request, (resultRequest, state) -> {
                    if ("ended".equals(state) && call.equals(active)) end(call);
                    if ("confirmed".equals(state) && call.equals(active)) {
                        try { IncomingNotifications.callAccepted(activity, ticket); }
                        catch (RuntimeException ignored) { }
                    }
                    result.accept(resultRequest, state);
                })) {
                result.accept(request, "failed");
            }
        });
    }

    /**
     * Unlike the other entry points, this acts directly on the caller's thread. The pending route
     * callback is answered failed before route, volume and service are undone.
     */
    public void close() {
        finishRoute("failed");
        clearRoute();
        restoreVolume();
        closed = true;
        foreground = false;
        String call = active;
        if (call != null) {
            active = null;
            ActiveCallService.stopOwned(call);
        }
    }

    /**
     * A request made while routeTicket is set fails at once, so route changes never overlap.
     */
    public void speaker(String call, String request, boolean enabled, BiConsumer<String, String> result) {
        activity.runOnUiThread(() -> {
            if (!ActiveCallPolicy.valid(request)) return;
            if (closed || !foreground || !trusted.getAsBoolean() || active == null || !active.equals(call) || routeTicket != null) {
                result.accept(request, "failed");
                return;
            }
            try {
                AudioManager manager = audio();
                if (manager == null) throw new IllegalStateException();
                // Below API 31 the speakerphone flag is set and read back at once, so no ticket or
                // polling is used.
                if (Build.VERSION.SDK_INT < 31) {
                    if (!routeChanged) legacySpeakerBefore = manager.isSpeakerphoneOn();
                    manager.setSpeakerphoneOn(enabled);
                    routeChanged = true;
                    if (manager.isSpeakerphoneOn() != enabled) throw new IllegalStateException();
                    result.accept(request, enabled ? "speaker" : "private");
                    return;
                }
                AudioDeviceInfo current = manager.getCommunicationDevice();
                // For speaker, the first built-in speaker in the list wins. For private routing,
                // any non-earpiece private device beats the earpiece. With the earpiece current
                // and a list of [earpiece, BLE headset], target ends as the BLE headset. With a
                // wired headset current, the headset is kept.
                AudioDeviceInfo target = enabled || current == null || !privateDevice(current) ? null : current;
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    if (enabled && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        target = device;
                        break;
                    }
                    if (!enabled && privateDevice(device) &&
                        (target == null || target.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                        target = device;
                    }
                }
                // A missing target or a rejected device throws into the catch, which reports
                // failed and clears the route.
                if (target == null || !manager.setCommunicationDevice(target)) throw new IllegalStateException();
                AndroidCallAudioPort.preferSpeaker(enabled);
                routeChanged = true;
                routeTicket = request;
                routeResult = result;
                int expected = target.getId();
                // The first check runs at once, then repeats every 100 ms until 2500 ms have
                // passed.
                long deadline = SystemClock.elapsedRealtime() + 2500L;
                // Polls until the requested device is active or the deadline passes.
                Runnable verify = new Runnable() {
                    @Override public void run() {
                        // A cleared or newer ticket means this request was already answered, so
                        // polling stops.
                        if (!request.equals(routeTicket)) return;
                        // Losing foreground, trust or the call during polling abandons the change
                        // and clears the route.
                        if (closed || !foreground || !trusted.getAsBoolean() || !call.equals(active)) {
                            finishRoute("failed");
                            clearRoute();
                            return;
                        }
                        try {
                            AudioDeviceInfo routed = manager.getCommunicationDevice();
                            if (routed != null && routed.getId() == expected) {
                                finishRoute(enabled ? "speaker" : "private");
                                return;
                            }
                            if (SystemClock.elapsedRealtime() < deadline) {
                                routeTimer.postDelayed(this, 100L);
                                return;
                            }
                        } catch (RuntimeException ignored) {
                        }
                        finishRoute("failed");
                        clearRoute();
                    }
                };
                verify.run();
            } catch (RuntimeException exception) {
                // Once the ticket is stored, failure goes through finishRoute, which also cancels
                // polling. Before that, the callback is called directly.
                if (request.equals(routeTicket)) finishRoute("failed");
                else result.accept(request, "failed");
                clearRoute();
            }
        });
    }

    /**
     * Only the first call saves the previous stream, so repeated acknowledgements cannot overwrite
     * it with STREAM_VOICE_CALL.
     */
    private void callVolume() {
        if (!volumeOwned) {
            volumeBefore = activity.getVolumeControlStream();
            volumeOwned = true;
        }
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * If setting the stream throws, volumeOwned stays true so a later call tries again.
     */
    private void restoreVolume() {
        if (!volumeOwned) return;
        try {
            activity.setVolumeControlStream(volumeBefore);
            volumeOwned = false;
        } catch (RuntimeException ignored) {
        }
    }

    private AudioManager audio() {
        return activity.getSystemService(AudioManager.class);
    }

    /**
     * These types count as a private route. Anything else, including the built-in speaker, does
     * not.
     */
    private boolean privateDevice(AudioDeviceInfo device) {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
            type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    /**
     * Returns false when the audio manager is missing or throws. routeChanged then stays true, so
     * a later call retries the reset.
     */
    private boolean clearRoute() {
        if (!routeChanged) return true;
        try {
            AudioManager manager = audio();
            if (manager == null) return false;
            if (Build.VERSION.SDK_INT >= 31) manager.clearCommunicationDevice();
            else manager.setSpeakerphoneOn(legacySpeakerBefore);
            routeChanged = false;
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Clears the ticket and callback before invoking the callback, so a callback that starts a new
     * speaker request is not blocked. It also removes every pending verify post, since routeTimer
     * is used only for these.
     */
    private void finishRoute(String state) {
        String request = routeTicket;
        BiConsumer<String, String> result = routeResult;
        routeTicket = null;
        routeResult = null;
        routeTimer.removeCallbacksAndMessages(null);
        if (request != null && result != null) result.accept(request, state);
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
