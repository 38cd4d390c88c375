package app.talrerix.mobile;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: Robolectric's WebView loads no page and runs no script. This one keeps every
 * page the app loaded and every script it ran in it, and answers a script that waits for its value
 * as a page with no open dialog, recording or picked file does: "true".
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    final List<String> loads = new CopyOnWriteArrayList<>();
    final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        loads.add(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("true"));
    }
}
