/*
 * Serves a bundled offline shell to a WebView. The constructor loads a manifest of asset names,
 * checked against DemoEndpoint.ORIGIN, and builds a Capacitor bootstrap script. response()
 * resolves each request through OfflineAssetPolicy against that asset set, serves the bundled
 * bytes first, and falls back to an HTTPS fetch only while online. Every served response passes
 * through rendered(), which injects the bootstrap into HTML and adds no-store headers. Offline
 * state combines a flag set by forceOffline() and cleared by resumeNetwork() with a live
 * connectivity check.
 */
package app.talrerix.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Native boot assets are bound to one origin/bundle before WebKit loads them.
 * Bundled and network-served assets both go through the same no-store response headers. */
public final class NativeOfflineShell {
    /**
     * The asset set holds the manifest's keys and is emptied if loading fails at any step.
     */
    private final Context context; private final Set<String> assets = new HashSet<>(); private final String nativeBootstrap, bundleShellName;
    /**
     * forcedOffline is volatile so a write by forceOffline() or resumeNetwork() is visible to
     * later isOffline() calls on other threads.
     */
    private final long bundleRevision; private volatile boolean forcedOffline;
    public NativeOfflineShell(Context value, Bridge bridge) {
        // Locals start at neutral defaults (revision 0, empty name, empty bootstrap) so a failed
        // manifest or bootstrap step still leaves every final field assigned.
        context = value.getApplicationContext(); long revision = 0; String shellName = ""; String bootstrap = "";
        try {
            JSONObject manifest = new JSONObject(new String(read("public/offline-shell/bundle-manifest.json"), StandardCharsets.UTF_8));
            // An origin mismatch aborts before the revision, name or assets are taken, so all
            // three keep their defaults.
            if (!DemoEndpoint.ORIGIN.equals(manifest.getString("origin"))) throw new IllegalArgumentException("Wrong bundle origin");
            revision = manifest.optLong("shellRevision", 0); shellName = manifest.optString("shellName", "");
            // Names that do not match the pattern are blanked. For example,
            // talrerix-shell-12345678-42-beta is kept, while talrerix-shell-1234-1 (only four
            // digits) becomes empty, which later drops the shell-name header.
            if (!shellName.matches("talrerix-shell-[0-9]{8}-[0-9]{1,6}(?:-[a-z0-9-]+)?")) shellName = "";
            Iterator<String> keys = manifest.getJSONObject("assets").keys();
            while (keys.hasNext()) assets.add(keys.next());
        } catch (Exception ignored) { assets.clear(); }
        bundleRevision = revision; bundleShellName = shellName;
        try {
            // Reuse Capacitor's generated plugin registry and JS bridge so the listed native
            // plugins stay available in direct-shell mode.
            List<PluginHandle> plugins = new ArrayList<>();
            // Plugins the bridge does not return are skipped, so the exported JS covers only the
            // registered subset.
            for (String pluginId : new String[] {"PhoneContacts", "WebView", "CapacitorCookies", "CapacitorHttp", "App"}) {
                PluginHandle handle = bridge.getPlugin(pluginId); if (handle != null) plugins.add(handle);
            }
            // The guard makes the script a no-op when a Capacitor bridge with nativePromise is
            // already on the page; any export failure leaves the bootstrap empty.
            bootstrap = "if(!(window.Capacitor&&window.Capacitor.nativePromise)){" + JSExport.getGlobalJS(value, false, false)
                + "\n" + JSExport.getBridgeJS(value) + "\n" + JSExport.getPluginJS(plugins) + "\nwindow.WEBVIEW_SERVER_URL="
                + JSONObject.quote(bridge.getLocalUrl()) + ";}";
        } catch (Exception ignored) {}
        nativeBootstrap = bootstrap;
    }

    /**
     * Reads an APK asset fully into memory and throws once the running total would pass 8388608
     * bytes (8 MiB). For example, a 9 MiB file fails on the chunk that crosses the limit.
     */
    private byte[] read(String path) throws Exception {
        try (InputStream input = context.getAssets().open(path); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384]; int length; while ((length = input.read(buffer)) != -1) {
                if (output.size() + length > 8388608) throw new IllegalArgumentException("Asset too large");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }
    /**
     * The forced flag wins even when connectivity is up.
     */
    public boolean isOffline() { return forcedOffline || networkUnavailable(); }
    /** Treats the network as unavailable until resumeNetwork() sees a live connection; kept in memory only. */
    public void forceOffline() { forcedOffline = true; }
    /** Allow Wi-Fi/data re-entry only after Android reports a live Internet capability. */
    public void resumeNetwork() { if (!networkUnavailable()) forcedOffline = false; }
    /**
     * True when there is no connectivity service, no active network, or the active network lacks
     * the Internet capability. A SecurityException counts as available, so only forceOffline() can
     * then make the shell offline.
     */
    private boolean networkUnavailable() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null || manager.getActiveNetwork() == null) return true;
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) { return false; }
    }
    /**
     * Uses the same resolver as response(), so a true result means response() will try to serve
     * the request, though it can still return null on failure.
     */
    public boolean hasAsset(WebResourceRequest request) { return OfflineAssetPolicy.resolve(request.getUrl().toString(), request.getMethod(), assets) != null; }
    public WebResourceResponse response(WebResourceRequest request) {
        String asset = OfflineAssetPolicy.resolve(request.getUrl().toString(), request.getMethod(), assets);
        if (asset == null) return null;
        // Bundled bytes win, and the offline flag is passed through so injected HTML and headers
        // mark the page as the native offline shell only while the network is down.
        try { return rendered(asset, read("public/offline-shell/" + asset), isOffline()); }
        // A missing or unreadable bundled asset is fetched from the network only while online.
        catch (Exception ignored) { if (isOffline()) return null; }
        // A network copy is always rendered with offlineShell false; any exception, including a
        // delegation signal, ends in null so WebKit loads the request itself.
        try { return rendered(asset, network(request, asset), false); } catch (Exception ignored) { return null; }
    }

    /** Fetches a public asset within ShellNetworkPolicy's deadline; the body read is also capped
     * at 1.2 s and 8 MiB, and the response bytes are not stored. */
    private byte[] network(WebResourceRequest requestValue, String path) throws Exception {
        return ShellNetworkPolicy.readWithinDeadline(() -> {
        // The cast assumes an https URL. The request is replayed with redirects off, carrying only
        // the cookie and three copied headers.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(requestValue.getUrl().toString()).openConnection();
        try {
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(ShellNetworkPolicy.CONNECT_MS); connection.setReadTimeout(ShellNetworkPolicy.READ_MS);
            // Identity encoding keeps the body uncompressed, so the byte cap measures the bytes
            // actually served.
            connection.setRequestProperty("Accept-Encoding", "identity");
            String cookie = CookieManager.getInstance().getCookie(requestValue.getUrl().toString());
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            for (String name : new String[] {"User-Agent", "Accept", "Accept-Language"}) {
                String value = requestValue.getRequestHeaders().get(name); if (value != null) connection.setRequestProperty(name, value);
            }
            // Holds the time before the response code is awaited; the body loop measures elapsed
            // milliseconds from here against TOTAL_MS.
            long deadline = System.nanoTime(); int status = connection.getResponseCode();
            // Responses that WebKit must handle itself are handed back to the original WebViewClient.
            if (ShellNetworkPolicy.delegateAccessResponse(path, status, requestValue.isForMainFrame()))
                throw new ShellNetworkPolicy.WebViewResponseRequired();
            if (!ShellNetworkPolicy.acceptable(path, status, connection.getContentType())) throw new IOException("Public asset response unavailable");
            // A declared length over the cap fails early. An unknown length (-1) passes, and the
            // loop's cap applies instead.
            if (connection.getContentLengthLong() > ShellNetworkPolicy.MAX_BYTES) throw new IOException("Public asset too large");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384]; int length;
                while ((length = input.read(buffer)) != -1) {
                    // Checked before each write, so the buffered body never exceeds MAX_BYTES and
                    // a slow body stops at the first chunk past TOTAL_MS.
                    if ((System.nanoTime() - deadline) / 1_000_000L > ShellNetworkPolicy.TOTAL_MS || output.size() + length > ShellNetworkPolicy.MAX_BYTES)
                        throw new IOException("Public asset deadline exceeded");
                    output.write(buffer, 0, length);
                }
                // An empty body is treated as a failure rather than served as a blank asset.
                if (output.size() == 0) throw new IOException("Empty public asset"); return output.toByteArray();
            }
        } finally { connection.disconnect(); }
        });
    }

    /**
     * Builds the WebView response; only HTML is decoded and re-encoded as UTF-8.
     */
    private WebResourceResponse rendered(String path, byte[] data, boolean offlineShell) {
        String mime = OfflineAssetMime.type(path);
        if ("text/html".equals(mime)) {
            // The script goes right after the closing '>' of the first <head tag, so <head
            // lang=en> is followed immediately by the script; pages without <head get no
            // injection.
            String html = new String(data, StandardCharsets.UTF_8); int start = html.indexOf("<head"); int end = start < 0 ? -1 : html.indexOf('>', start);
            // Escaping </script stops a sequence inside the bootstrap from closing the inline
            // script early.
            if (end >= 0) html = html.substring(0, end + 1) + "<script>window.__talrerixNativeOffline=" + offlineShell + ";"
                + nativeBootstrap.replace("</script", "<\\/script") + "</script>" + html.substring(end + 1);
            data = html.getBytes(StandardCharsets.UTF_8);
        }
        Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
        // Shell identification headers go only on responses served from the offline bundle; the
        // name header is skipped when the manifest name was blanked.
        if (offlineShell) { headers.put("X-Talrerix-Native-Shell", "2"); headers.put("X-Talrerix-Native-Revision", String.valueOf(bundleRevision)); if (!bundleShellName.isEmpty()) headers.put("X-Talrerix-Native-Shell-Name", bundleShellName); }
        headers.put("Content-Security-Policy", "frame-ancestors 'none'; object-src 'none'; base-uri 'self'");
        // PNG and TTF files get no charset because they are binary. Every response reports 200 OK.
        return new WebResourceResponse(mime, path.endsWith(".png") || path.endsWith(".ttf") ? null : "UTF-8", 200, "OK", headers, new ByteArrayInputStream(data));
    }
}
