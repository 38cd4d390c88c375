/*
 * Chooses a MIME type for an asset name from its file-name suffix.
 */
package app.talrerix.mobile;

/** Maps offline asset names to MIME types. */
public final class OfflineAssetMime {
  private OfflineAssetMime() {}

  /**
   * Suffixes are checked in order and matched case-sensitively, so "app.JS" or a name with no
   * known suffix yields application/octet-stream. Each extension that OfflineAssetPolicy admits
   * has a specific type here.
   */
  public static String type(String assetName) {
    if (assetName.endsWith(".html")) return "text/html";
    if (assetName.endsWith(".js") || assetName.endsWith(".mjs")) return "application/javascript";
    if (assetName.endsWith(".css")) return "text/css";
    if (assetName.endsWith(".json")) return "application/json";
    if (assetName.endsWith(".webmanifest")) return "application/manifest+json";
    if (assetName.endsWith(".png")) return "image/png";
    if (assetName.endsWith(".svg")) return "image/svg+xml";
    if (assetName.endsWith(".webp")) return "image/webp";
    if (assetName.endsWith(".ttf")) return "font/ttf";
    if (assetName.endsWith(".woff")) return "font/woff";
    if (assetName.endsWith(".woff2")) return "font/woff2";
    if (assetName.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }
}
