/*
 * Hosts the locked-call page in a WebView that is limited to bundled assets. The settings turn off
 * storage, file and content access, geolocation, extra windows, caching and mixed content. The
 * WebViewClient allows only main-frame GET navigations to documents that LockedCallAssetPolicy
 * accepts, and it answers every request from app assets through serve or with a 403. The chrome
 * client grants camera or microphone only when the policy, the OS permission and captureAllowed
 * all agree, and it refuses file choosers, geolocation and new windows. A main-frame error or a
 * lost renderer closes the pane and runs the unavailable callback.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class LockedCallPane {
    private final Activity activity;
    private final BooleanSupplier owned;
    private final Runnable unavailable;
    private final WebView web;
    /**
     * Read when a permission request arrives, and changed only by videoMode. It decides which
     * capture resources the policy will accept.
     */
    private volatile String mode;
    private volatile boolean closed;
    /**
     * Set only through captureReady on the UI thread and cleared by close. It must be true for any
     * media grant.
     */
    private volatile boolean captureAllowed;

    public LockedCallPane(Activity value, BooleanSupplier ownership, String callMode, Runnable failed) {
        // Must be built on the main thread with non-null arguments and a mode of "audio" or
        // "video".
        if (Looper.myLooper() != Looper.getMainLooper() || value == null || ownership == null || failed == null ||
                (!"audio".equals(callMode) && !"video".equals(callMode))) {
            throw new IllegalArgumentException();
        }
        activity = value;
        owned = ownership;
        mode = callMode;
        unavailable = failed;
        web = new WebView(activity);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Makes sure no interface under these names stays on the page. The only interface added
        // here is the bridge in attach.
        web.removeJavascriptInterface("searchBoxJavaBridge_");
        web.removeJavascriptInterface("accessibility");
        web.removeJavascriptInterface("accessibilityTraversal");
        // An empty listener, so a download link starts nothing.
        web.setDownloadListener((url, agent, disposition, type, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !current() || !request.isForMainFrame() || !"GET".equals(request.getMethod()) ||
                        !LockedCallAssetPolicy.document(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !current() || !LockedCallAssetPolicy.document(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request.getUrl().toString(), request.getMethod(), request.isForMainFrame());
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Requests from this older overload are treated as GET and as not a main-frame
                // document.
                return serve(url, "GET", false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // TLS errors are never bypassed, and HTTP auth challenges are refused as well.
                handler.cancel();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.cancel();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame error fails the pane. Failed subresources are left alone.
                if (request.isForMainFrame()) failed();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the lost renderer as handled, so the app process is not
                // killed along with it, and the pane then fails.
                failed();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                activity.runOnUiThread(() -> {
                    try {
                        String[] resources = request.getResources();
                        if (!current() || !LockedCallAssetPolicy.media(request.getOrigin().toString(), web.getUrl(),
                                resources, mode, captureAllowed)) {
                            request.deny();
                            return;
                        }
                        for (String resource : resources) {
                            String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ?
                                    android.Manifest.permission.RECORD_AUDIO : android.Manifest.permission.CAMERA;
                            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                request.deny();
                                return;
                            }
                        }
                        if (current() && captureAllowed) request.grant(resources);
                        else request.deny();
                    } catch (RuntimeException ignored) {
                        try { request.deny(); } catch (RuntimeException ignoredAgain) { }
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Passing null cancels the chooser, and returning true marks it as handled.
                callback.onReceiveValue(null);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is denied and the choice is not retained.
                callback.invoke(origin, false, false);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true keeps page console output out of the default log.
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) {
                // Returning false refuses every new window.
                return false;
            }
        });
    }

    private boolean current() {
        try {
            // Returns false once the pane is closed, the activity is finishing or destroyed, or
            // the owner supplier returns false or throws.
            return !closed && !activity.isFinishing() && !activity.isDestroyed() && owned.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public View view() {
        return web;
    }

    public boolean ownedDocument() {
        // Always false off the main thread, because web.getUrl is read only there.
        return Looper.myLooper() == Looper.getMainLooper() && current() && LockedCallAssetPolicy.document(web.getUrl());
    }

    public void attach(Object bridge) {
        // Throws on the wrong thread, after close, or with a null bridge. The page script reaches
        // the bridge as TalrerixIncoming.
        if (Looper.myLooper() != Looper.getMainLooper() || !current() || bridge == null) throw new IllegalStateException();
        web.addJavascriptInterface(bridge, "TalrerixIncoming");
    }

    public void deliver(String document) {
        // ownedDocument also requires the main thread, so a delivery from any other thread is
        // dropped.
        if (!ownedDocument()) return;
        try {
            // Parsing and then re-serialising means only a valid JSON object text reaches the
            // script. Unparsable input is dropped, and a page without TalrerixCallClient ignores the
            // call.
            JSONObject message = new JSONObject(document);
            web.evaluateJavascript("window.TalrerixCallClient&&window.TalrerixCallClient.receive(" +
                    message.toString() + ")", null);
        } catch (Exception ignored) {
        }
    }

    public void load() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException();
        // Does nothing after close.
        if (current()) web.loadUrl(LockedCallAssetPolicy.DOCUMENT);
    }

    public void videoMode(boolean on) {
        // Throws unless it is on the main thread, current, and capture is allowed. Later
        // permission requests are judged against the new mode.
        if (Looper.myLooper() != Looper.getMainLooper() || !current() || !captureAllowed) {
            throw new IllegalStateException();
        }
        mode = on ? "video" : "audio";
    }

    public void captureReady(boolean value) {
        // Storing value && current() means a late true that arrives after close still leaves
        // capture off.
        activity.runOnUiThread(() -> captureAllowed = value && current());
    }

    private WebResourceResponse serve(String address, String method, boolean document) {
        // Returns 403 when the pane is not current, the method is not GET, or a main-frame request
        // is not the policy's document. Otherwise the policy maps the URL to an asset name, and a
        // null name is also blocked.
        if (!current() || !"GET".equals(method) || (document && !LockedCallAssetPolicy.document(address))) return blocked();
        String name = LockedCallAssetPolicy.asset(address);
        if (name == null) return blocked();
        try {
            Map<String, String> headers = headers();
            // The type comes from the extension: .html and .js get their own types and every other
            // name is served as CSS, so "call.js" becomes text/javascript. A missing asset makes
            // open throw and ends in blocked().
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ?
                    "text/javascript" : "text/css";
            return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, activity.getAssets().open(name));
        } catch (Exception e) {
            return blocked();
        }
    }

    private static Map<String, String> headers() {
        // Builds a fresh map for each response. The policy allows scripts and styles only from the
        // page's own origin, media only from blob: URLs, images only from data: URLs, and no
        // network connections, frames or form posts.
        Map<String, String> values = new HashMap<>();
        values.put("Cache-Control", "no-store");
        values.put("X-Content-Type-Options", "nosniff");
        values.put("X-Frame-Options", "DENY");
        values.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; " +
                "connect-src 'none'; media-src blob:; img-src data:; frame-src 'none'; object-src 'none'; " +
                "base-uri 'none'; form-action 'none'");
        values.put("Referrer-Policy", "no-referrer");
        return values;
    }

    private static WebResourceResponse blocked() {
        // A 403 with the same headers and a fixed UTF-8 text body.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", headers(),
                new ByteArrayInputStream("\u041d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u0432 \u044d\u043a\u0440\u0430\u043d\u0435 \u0437\u0432\u043e\u043d\u043a\u0430".getBytes(StandardCharsets.UTF_8)));
    }

    private void failed() {
        // close sets closed at once, so when several failures are queued, the unavailable callback
        // runs only for the first.
        activity.runOnUiThread(() -> {
            if (closed) return;
            close();
            try { unavailable.run(); } catch (RuntimeException ignored) { }
        });
    }

    public void close() {
        // The flags change at once on the calling thread, so current() and capture are off before
        // the WebView is stopped, detached and destroyed on the UI thread. Errors during that
        // teardown are ignored.
        closed = true;
        captureAllowed = false;
        activity.runOnUiThread(() -> {
            try {
                web.stopLoading();
                if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
                web.removeAllViews();
                web.destroy();
            } catch (RuntimeException ignored) {
            }
        });
    }
}
