/*
 * Answers WebView media capture requests for the Capacitor bridge. A request is granted only when
 * both its origin and the WebView's current URL pass MediaPermissionPolicy.trusted and every
 * requested resource maps to an Android permission. If the app already holds those permissions,
 * the request is granted directly. Otherwise one request at a time is parked in pending while
 * MainActivity shows the system prompt, and the stored completion re-checks trust and grants
 * before answering. lastState records the latest outcome for callers of lastState().
 */
package app.talrerix.mobile;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/** Uses Android's system prompt only after the trusted first-party WebView asks. */
public final class MediaPermissionWebChromeClient extends BridgeWebChromeClient {
    private final Bridge bridge;
    private PermissionRequest pending;
    private Runnable completion;
    /**
     * Volatile so a reader on another thread sees the most recent outcome; it starts as
     * not-requested.
     */
    private volatile String lastState = "not-requested";

    public MediaPermissionWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /**
     * Both checks must pass, one for the requesting origin and one for the page currently loaded
     * in the WebView.
     */
    private boolean trusted(PermissionRequest request) {
        return MediaPermissionPolicy.trusted(request.getOrigin().toString()) &&
            MediaPermissionPolicy.trusted(bridge.getWebView().getUrl());
    }

    public String lastState() {
        return lastState;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Each decision runs on the UI thread, where these handlers set and clear pending and
        // completion.
        bridge.getActivity().runOnUiThread(() -> {
            // Only trusted pages asking for audio or video capture proceed.
            String[] permissions =
                MediaPermissionPolicy.permissions(request.getResources());
            if (!trusted(request) || permissions == null) {
                lastState = "denied-origin-or-resource";
                request.deny();
                return;
            }
            // Only one Android prompt at a time; a second request is denied
            // and the earlier one is left intact.
            if (pending != null) {
                lastState = "request-in-progress";
                request.deny();
                return;
            }
            boolean needsAndroid = false;
            // One missing permission is enough to need the prompt. For example, if audio and video
            // are requested and only the microphone is granted, the camera alone forces it.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(
                    bridge.getActivity(),
                    permission
                ) != PackageManager.PERMISSION_GRANTED) {
                    needsAndroid = true;
                }
            }
            if (!needsAndroid) {
                lastState = "granted";
                request.grant(request.getResources());
                return;
            }
            if (!(bridge.getActivity() instanceof MainActivity activity)) {
                lastState = "request-failed";
                request.deny();
                return;
            }
            pending = request;
            lastState = "awaiting-android";
            completion = () -> {
                // The identity check makes the completion do nothing if this request was cancelled
                // or replaced before the answer arrived.
                if (pending != request) return;
                pending = null;
                completion = null;
                // Re-check the origin and the Android grants after the prompt,
                // since the page may have navigated meanwhile.
                if (!trusted(request)) {
                    lastState = "denied-origin";
                    request.deny();
                    return;
                }
                boolean allGranted = true;
                for (String permission : permissions) {
                    allGranted = allGranted &&
                        ContextCompat.checkSelfPermission(
                            bridge.getActivity(),
                            permission
                        ) == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {
                    lastState = "granted";
                    request.grant(request.getResources());
                } else {
                    lastState = "denied-android";
                    request.deny();
                }
            };
            try {
                // If requestDeviceMedia throws, the parked state is rolled back and the request is
                // denied, so a later request is not refused as in progress.
                activity.requestDeviceMedia(permissions, completion);
            } catch (RuntimeException ignored) {
                pending = null;
                completion = null;
                lastState = "request-failed";
                request.deny();
            }
        });
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        bridge.getActivity().runOnUiThread(() -> {
            // Only the parked request is cleared, and its completion is withdrawn from the
            // activity so the prompt's answer no longer acts on it. No deny is sent because the
            // WebView already cancelled the request.
            if (pending == request) {
                if (
                    completion != null &&
                    bridge.getActivity() instanceof MainActivity activity
                ) activity.cancelMediaCompletion(completion);
                pending = null;
                completion = null;
                lastState = "cancelled";
            }
        });
    }
}
