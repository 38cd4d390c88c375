/*
 * Carries out the audio port for a call session on AudioManager. privateRoute sends audio to a
 * private device and records that the route changed. From Android S on, it picks a communication
 * device and starts a listener. The listener puts the preferred kind of device back whenever the
 * system moves the route. Before S, it only turns the speakerphone off. restoreRoute stops the
 * listener and undoes the change. A static owner marks the one port whose listener acts;
 * preferSpeaker changes that port's target.
 */
package app.talrerix.mobile;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Platform adapter for the pure audio-session lifecycle and communication route. */
public final class AndroidCallAudioPort implements CallAudioSession.Port {
    private final AudioManager manager;
    private final Handler routeHandler = new Handler(Looper.getMainLooper());
    /**
     * legacySpeaker is the speakerphone state before the change, restored only before S;
     * routeChanged tells restoreRoute there is something to undo.
     */
    private boolean legacySpeaker, routeChanged;
    private boolean desiredSpeaker;
    /**
     * Ignores the change events caused by the listener's own setCommunicationDevice call.
     */
    private boolean applying;
    private AudioManager.OnCommunicationDeviceChangedListener routeListener;
    // Only the port currently watching its route reacts to route changes and
    // speaker preference.
    private static AndroidCallAudioPort owner;

    public AndroidCallAudioPort(AudioManager manager) {
        if (manager == null) throw new IllegalStateException();
        this.manager = manager;
    }

    public static void preferSpeaker(boolean enabled) {
        AndroidCallAudioPort active = owner;
        if (active != null) active.desiredSpeaker = enabled;
    }

    private void watchPrivateRoute() {
        // Installs at most one listener. Each new watch starts on the private target and claims
        // ownership.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || routeListener != null) return;
        desiredSpeaker = false;
        owner = this;
        routeListener = device -> {
            // Does nothing if another port took ownership, if the route was already restored, or
            // if no device is given.
            if (owner != this || applying || !routeChanged || device == null) return;
            if (desiredSpeaker ? device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : privateDevice(device)) return;
            applying = true;
            try {
                AudioDeviceInfo requested = null;
                // The speaker target takes the first built-in speaker. The private target keeps
                // the first private device unless it is the earpiece. Example: earpiece then wired
                // headset gives the headset.
                for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                    if (desiredSpeaker && candidate.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        requested = candidate; break;
                    }
                    if (!desiredSpeaker && privateDevice(candidate)
                            && (requested == null || requested.getType()
                                == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) requested = candidate;
                }
                if (requested != null) manager.setCommunicationDevice(requested);
            } catch (RuntimeException failure) {
                Log.w("TalrerixCallAudio", "route-reassert-unavailable");
            } finally {
                applying = false;
            }
        };
        // Events run through routeHandler on the main looper, so stopWatching can drop any that
        // are still queued.
        manager.addOnCommunicationDeviceChangedListener(routeHandler::post, routeListener);
    }

    private void stopWatching() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && routeListener != null) {
            manager.removeOnCommunicationDeviceChangedListener(routeListener);
            routeListener = null;
        }
        routeHandler.removeCallbacksAndMessages(null);
        if (owner == this) owner = null;
    }

    @Override public int mode() { return manager.getMode(); }
    @Override public void mode(int value) { manager.setMode(value); }
    @Override public void communicationMode() { manager.setMode(AudioManager.MODE_IN_COMMUNICATION); }

    /**
     * The active device is kept only if it is private, and any other private device replaces the
     * earpiece. Example: speaker active with earpiece and Bluetooth SCO available ends on SCO.
     */
    @Override public boolean privateRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo active = manager.getCommunicationDevice();
            if (active != null && !privateDevice(active)) active = null;
            for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                if (!privateDevice(candidate)) continue;
                // Any other private device takes precedence over the earpiece.
                if (active == null || active.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    active = candidate;
                }
            }
            if (active == null) return false;
            // Set before the attempt, so restoreRoute clears the device even if
            // setCommunicationDevice returned false.
            routeChanged = true;
            boolean applied = manager.setCommunicationDevice(active);
            if (applied) watchPrivateRoute();
            return applied;
        }
        // Success is measured by reading the speakerphone state back after switching it off.
        legacySpeaker = manager.isSpeakerphoneOn();
        routeChanged = true;
        manager.setSpeakerphoneOn(false);
        return !manager.isSpeakerphoneOn();
    }

    private static boolean privateDevice(AudioDeviceInfo device) {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }

    @Override public void restoreRoute() {
        // The listener is removed first so it cannot put the route back while the route is being
        // cleared.
        stopWatching();
        if (!routeChanged) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
        else manager.setSpeakerphoneOn(legacySpeaker);
        routeChanged = false;
    }
}
