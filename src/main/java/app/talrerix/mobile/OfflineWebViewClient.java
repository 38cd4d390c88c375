/*
 * Extends the Capacitor bridge client so the WebView can serve bundled assets offline, hand
 * telephone links to the dialer and open the app's settings screen. Navigation is checked as a
 * dial link first, then a settings link, then the bridge default. Requests go to
 * NativeOfflineShell first, and main-frame network errors can switch it offline and reload the
 * page. Dialer and settings outcomes are reported to the page as window CustomEvents with an
 * opened flag.
 */
package app.talrerix.mobile;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/** Capacitor bridge client with offline asset fallback and dial and settings link handling. */
public final class OfflineWebViewClient extends BridgeWebViewClient {
  private final NativeOfflineShell shell;
  private final Bridge bridge;

  public OfflineWebViewClient(final Bridge bridge, final NativeOfflineShell shell) {
    super(bridge);
    this.shell = shell;
    this.bridge = bridge;
  }

  /**
   * A media link asks MainActivity for device media and is consumed even when the activity is
   * another type. Other links open the app details settings screen only when SettingsLinkPolicy
   * allows them, and a failed launch reports opened:false.
   */
  private boolean settingsLink(final WebView webView, final String target, final boolean mainFrame) {
    if (SettingsLinkPolicy.media(target, webView.getUrl(), mainFrame)) {
      if (bridge.getActivity() instanceof MainActivity) ((MainActivity) bridge.getActivity()).requestDeviceMedia();
      return true;
    }
    if (!SettingsLinkPolicy.allows(target, webView.getUrl(), mainFrame)) return false;
    boolean opened = true;
    try {
      bridge.getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + bridge.getActivity().getPackageName())));
    } catch (RuntimeException ignored) { opened = false; }
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('talrerix-settings-result',{detail:{opened:" + opened + "}}))", null);
    return true;
  }

  private boolean dialLink(final WebView webView, final String target, final boolean mainFrame, final boolean userGesture) {
    if (!SimDialPolicy.isTelephone(target)) return false;
    // Every telephone link is consumed here; a disallowed one is simply blocked, with no dialer
    // and no result event.
    if (!SimDialPolicy.allows(target, webView.getUrl(), mainFrame, userGesture)) return true;
    boolean opened = true;
    try {
      bridge.getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(target)));
    } catch (RuntimeException ignored) { opened = false; }
    webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('talrerix-sim-dial-result',{detail:{opened:" + opened + "}}))", null);
    return true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
    return dialLink(view, request.getUrl().toString(), request.isForMainFrame(), request.hasGesture())
        || settingsLink(view, request.getUrl().toString(), request.isForMainFrame())
        || super.shouldOverrideUrlLoading(view, request);
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    // This overload has no frame or gesture data, so it treats the load as a main-frame load
    // without a user gesture.
    return dialLink(view, url, true, false) || settingsLink(view, url, true) || super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public android.webkit.WebResourceResponse shouldInterceptRequest(
      final WebView view,
      final WebResourceRequest request) {
    // A null from the shell falls through to the bridge's own handling.
    WebResourceResponse response = shell.response(request);
    return response != null ? response : super.shouldInterceptRequest(view, request);
  }

  @Override
  public void onReceivedError(final WebView view, final WebResourceRequest request,
      final WebResourceError error) {
    final int code = error.getErrorCode();
    final boolean network = code == WebViewClient.ERROR_HOST_LOOKUP
        || code == WebViewClient.ERROR_TIMEOUT
        || code == WebViewClient.ERROR_CONNECT
        || code == WebViewClient.ERROR_IO;
    // Only connection-level failures on a main-frame page that has a bundled copy trigger the
    // fallback, and this path is skipped while the shell reports offline.
    if (request.isForMainFrame() && network && shell.hasAsset(request) && !shell.isOffline()) {
      shell.forceOffline();
      final String url = request.getUrl().toString();
      // The reload is posted rather than run inside the error callback, so it starts after this
      // callback returns.
      view.post(() -> view.loadUrl(url));
      return;
    }
    super.onReceivedError(view, request, error);
  }
}
