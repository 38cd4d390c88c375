/*
 * Decides whether a request URL may be answered from bundled offline files, returning the asset
 * name or null when the request must go to the network.
 */
package app.talrerix.mobile;

import java.net.URI;
import java.util.Set;

/** Maps GET requests on the demo host to bundled offline assets. */
public final class OfflineAssetPolicy {
  private OfflineAssetPolicy() {}

  /**
   * Any parse failure also yields null. For example, a GET of "/js/app.js" on the demo host
   * resolves to "js/app.js" only if that name is in indexedAssets.
   */
  public static String resolve(String rawUrl, String method, Set<String> indexedAssets) {
    if (!"GET".equals(method)) return null;
    try {
      final URI url = new URI(rawUrl);
      if (!"https".equalsIgnoreCase(url.getScheme()) || !DemoEndpoint.HOST.equalsIgnoreCase(url.getHost())
          || url.getUserInfo() != null || url.getPort() != -1 && url.getPort() != 443) return null;
      // The raw path keeps percent escapes, and % is outside the allowed characters, so encoded
      // paths never match the asset pattern.
      String path = url.getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      if (path.startsWith("/api/")) return null;
      final String asset;
      if ("/".equals(path) || "/app".equals(path)) asset = "index.html";
      else if ("/login".equals(path) || "/account".equals(path)) asset = "login.html";
      else if (path.matches("/(?:[A-Za-z0-9_.-]+/)*[A-Za-z0-9_.-]+\\.(html|js|mjs|css|svg|png|ttf|txt|webmanifest|json|woff|woff2|webp)")) {
        asset = path.substring(1);
        // The character class admits dots, so "/a/../b.js" matches the pattern; this loop rejects
        // such segments.
        for (String part : asset.split("/")) if (".".equals(part) || "..".equals(part)) return null;
      } else return null; // Other paths stay network-only.
      return indexedAssets.contains(asset) ? asset : null;
    } catch (Exception ignored) { return null; }
  }
}
