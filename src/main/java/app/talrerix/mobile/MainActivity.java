package app.talrerix.mobile;

import android.Manifest;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

/**
 * The launcher activity: Capacitor's bridge around the TALRERIX page, with the app's WebView,
 * clients and plugins joined to it.
 */
public final class MainActivity extends BridgeActivity {
    private final MediaRequestCoordinator media = new MediaRequestCoordinator();
    private ActivityResultLauncher<String[]> mediaPrompt;
    private long mediaToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(PhoneContactsPlugin.class);
        // BuildConfig stays the one place that names the origin; the start page is handed on as the
        // server URL. OfflineBootstrapWebView holds Capacitor's first load back.
        config = new CapConfig.Builder(this).setServerUrl(DemoPairingPolicy.startPage(null)).create();
        mediaPrompt = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            granted -> media.complete(mediaToken));
        super.onCreate(savedInstanceState);
        NativeOfflineShell shell = new NativeOfflineShell(this, bridge);
        bridge.setWebViewClient(new OfflineWebViewClient(bridge, shell));
        bridge.getWebView().setWebChromeClient(new MediaPermissionWebChromeClient(bridge));
        ((OfflineBootstrapWebView) bridge.getWebView()).completeInitialization(savedInstanceState);
        SystemBarsLayout.install(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        bridge.getWebView().saveState(outState);
    }

    /** The talrerix://media-permissions link: asks for the microphone and the camera. */
    public void requestDeviceMedia() {
        requestDeviceMedia(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, null);
    }

    /** Joins one Android permission prompt; every waiter runs once the user answers it. */
    public void requestDeviceMedia(String[] permissions, Runnable completion) {
        long token = media.begin(completion);
        if (token == 0) return;
        mediaToken = token;
        try {
            mediaPrompt.launch(permissions);
        } catch (RuntimeException error) {
            // The prompt never opened: this waiter is dropped and the token released.
            media.remove(completion);
            media.complete(token);
            throw error;
        }
    }

    public void cancelMediaCompletion(Runnable completion) {
        media.remove(completion);
    }
}
