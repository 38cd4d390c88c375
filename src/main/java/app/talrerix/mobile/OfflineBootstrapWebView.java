/*
 * Holds back page loads while startup is pending and replays the deferred load when
 * completeInitialization is called. Both loadUrl overloads ask InitialPageLoad whether to defer.
 * completeInitialization takes the deferred URL, may restore saved state, and then loads through
 * the superclass so that the deferral check is not applied again.
 */
package app.talrerix.mobile;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;

import com.getcapacitor.CapacitorWebView;

import java.util.HashMap;
import java.util.Map;

/** Defers Capacitor's initial page load until initialization completes. */
public final class OfflineBootstrapWebView extends CapacitorWebView {
  private InitialPageLoad startup;
  private Map<String, String> pendingHeaders;

  public OfflineBootstrapWebView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  private InitialPageLoad startup() {
    if (startup == null) startup = new InitialPageLoad();
    return startup;
  }

  @Override
  public void loadUrl(final String url) {
    if (startup().defer(url)) {
      // A deferred load without headers discards headers kept from an earlier deferred call, so
      // the replay uses only the latest request's headers.
      pendingHeaders = null;
      return;
    }
    super.loadUrl(url);
  }

  @Override
  public void loadUrl(final String url, final Map<String, String> headers) {
    if (startup().defer(url)) {
      pendingHeaders = headers == null ? null : new HashMap<>(headers);
      return;
    }
    super.loadUrl(url, headers);
  }

  public void completeInitialization() {
    completeInitialization(null);
  }

  public void completeInitialization(final Bundle state) {
    final String url = startup().complete();
    final Map<String, String> headers = pendingHeaders;
    pendingHeaders = null;
    // If the restored current page passes MediaPermissionPolicy.trusted, the deferred URL is
    // dropped. The restored page stays if AppRestorePolicy keeps it; otherwise history is cleared
    // and the app opens at #chats. Any other restored history is cleared before the deferred load.
    if (state != null) {
      final WebBackForwardList restored = restoreState(state);
      if (restored != null && restored.getCurrentItem() != null
          && MediaPermissionPolicy.trusted(restored.getCurrentItem().getUrl())) {
        if (AppRestorePolicy.keep(restored.getCurrentItem().getUrl())) return;
        clearHistory();
        super.loadUrl(DemoEndpoint.APP + "#chats");
        return;
      }
      clearHistory();
    }
    if (url == null) return;
    if (headers == null) super.loadUrl(url);
    else super.loadUrl(url, headers);
  }
}
