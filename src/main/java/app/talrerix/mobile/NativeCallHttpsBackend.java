/*
 * Talks to the call backend over HTTPS for one call id, pinned to the session cookie captured at
 * construction. Every call operation goes through scope(): the cookie must still match the current
 * one, the call id must match, and owner() must already have bound the local user. request()
 * allows only a fixed set of paths and enforces one deadline through a shared disconnect timer. It
 * checks status, content type and size before parsing JSON. Responses are then validated field by
 * field into Call objects or rebuilt configuration strings. Rejections use BackendFailure:
 * invalid() sets the flag false, session or scope mismatches set it true.
 */
package app.talrerix.mobile;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTPS adapter for the native call session backend. */
public final class NativeCallHttpsBackend implements NativeIncomingCallSession.Backend {
  private static final String ORIGIN = DemoEndpoint.ORIGIN;
  /**
   * One daemon timer thread serves all instances. Each scheduled task disconnects its connection
   * when the deadline passes, which unblocks a stalled connect or read.
   */
  private static final ScheduledExecutorService DEADLINES =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "talrerix-call-deadlines");
        thread.setDaemon(true); return thread;
      });
  public interface CookieSource { String current(); }
  private final String id; private final CookieSource cookies; private final String cookie;
  /**
   * Stays null until owner() succeeds, and scope() refuses every call operation while it is null,
   * so owner() must come first.
   */
  private String boundOwner;

  public NativeCallHttpsBackend(String id, CookieSource cookies) {
    if (id == null || !id.matches("[-A-Za-z0-9_]{1,100}") || cookies == null)
      throw new IllegalArgumentException();
    this.id = id; this.cookies = cookies;
    // The cookie is captured once. Any later change from the cookie source makes sessionCurrent()
    // false and every following operation fail.
    cookie = NativeCallRejectPolicy.sessionCookie(cookies.current());
    if (cookie == null) throw new IllegalArgumentException("No active session");
  }

  @Override public boolean sessionCurrent() {
    // An exception from the cookie source counts as the session no longer being current.
    try { return cookie.equals(NativeCallRejectPolicy.sessionCookie(cookies.current())); }
    catch (RuntimeException exception) { return false; }
  }

  private static NativeIncomingCallSession.BackendFailure invalid() {
    return new NativeIncomingCallSession.BackendFailure(false);
  }
  private void current() throws NativeIncomingCallSession.BackendFailure {
    if (!sessionCurrent()) throw new NativeIncomingCallSession.BackendFailure(true);
  }
  private void scope(String callId, String localUser)
      throws NativeIncomingCallSession.BackendFailure {
    current();
    if (!id.equals(callId) || boundOwner == null || !boundOwner.equals(localUser))
      throw new NativeIncomingCallSession.BackendFailure(true);
  }
  private static String text(JSONObject value, String key, int max) throws Exception {
    // Missing keys, numbers, JSON null and other non-strings are all rejected rather than
    // converted.
    Object field = value.opt(key); if (!(field instanceof String)) throw invalid();
    String result = (String) field; if (result.length() > max) throw invalid(); return result;
  }
  private JSONObject request(String path, String account, JSONObject body) throws Exception {
    return request(path, account, body, System.nanoTime() + TimeUnit.SECONDS.toNanos(15));
  }
  private JSONObject request(String path, String account, JSONObject body, long deadlineNanos)
      throws Exception {
    current();
    if (!"/api/me".equals(path) && !"/api/calls".equals(path)
        && !"/api/calls/config".equals(path) && !"/api/calls/restart".equals(path))
      throw new IllegalArgumentException();
    byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
    // A body is allowed only for the two POST paths, only with an account header, and only up to
    // 32768 UTF-8 bytes.
    if (payload != null && (payload.length > 32_768
        || (!"/api/calls".equals(path) && !"/api/calls/restart".equals(path))
        || account == null)) throw invalid();
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    long remaining = deadlineNanos - System.nanoTime();
    if (remaining <= 0) { connection.disconnect(); throw invalid(); }
    // Connect and read timeouts are each the remaining time clamped to 1–8000 ms. For example, 15
    // s left gives 8000 ms each, while the scheduled disconnect still bounds the whole exchange to
    // 15 s.
    int milliseconds = (int) Math.max(1, Math.min(8000, TimeUnit.NANOSECONDS.toMillis(remaining)));
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(milliseconds); connection.setReadTimeout(milliseconds);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    if (account != null) connection.setRequestProperty("x-talrerix-account", account);
    AtomicBoolean expired = new AtomicBoolean(false);
    ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
      expired.set(true); connection.disconnect();
    }, remaining, TimeUnit.NANOSECONDS);
    try {
      if (payload != null) {
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(payload.length);
        // The session is checked again just before the body is sent and before the status is read,
        // so a cookie change during setup aborts the request.
        current();
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      }
      current(); int status = connection.getResponseCode();
      // Any non-200 status fails with the flag definiteFailure gives. For example, 404 gives true,
      // while 429 and 500 give false.
      if (status != 200)
        throw new NativeIncomingCallSession.BackendFailure(
            NativeCallHttpPolicy.definiteFailure(status), status);
      String type = connection.getContentType();
      // Only the media type before the first ';' is compared, ignoring case, so "application/json;
      // charset=utf-8" passes. The offline marker header is rejected.
      if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json")
          || connection.getHeaderField("x-talrerix-offline") != null)
        throw invalid();
      try (InputStream input = connection.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Expiry is checked after every read because the timer's disconnect can end a blocked read
        // early. The body is capped at 1 MiB, and the session is checked once more before parsing.
        while (!expired.get() && System.nanoTime() < deadlineNanos) {
          int read = input.read(buffer);
          if (expired.get() || System.nanoTime() >= deadlineNanos) throw invalid();
          if (read < 0) {
            current(); return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
          }
          if (output.size() + read > 1_048_576) throw invalid();
          output.write(buffer, 0, read);
        }
        throw invalid();
      }
    } finally { deadline.cancel(false); connection.disconnect(); }
  }

  @Override
  public String avatar(String callId, String localUser, BooleanSupplier stillCallable)
      throws Exception {
    scope(callId, localUser);
    if (!stillCallable.getAsBoolean()) throw invalid();
    // This uses its own fixed 5 s budget with 3 s socket timeouts. valid combines expiry, the
    // caller's still-callable test and the session check.
    long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    HttpsURLConnection connection = (HttpsURLConnection) new URL(
        ORIGIN + "/api/call-avatar?call=" + id).openConnection();
    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3_000);
    connection.setReadTimeout(3_000); connection.setUseCaches(false);
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("x-talrerix-account", localUser);
    connection.setRequestProperty("Accept", "image/jpeg,image/png");
    connection.setRequestProperty("Cache-Control", "no-store");
    AtomicBoolean expired = new AtomicBoolean(false);
    ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
      expired.set(true); connection.disconnect();
    }, 5, TimeUnit.SECONDS);
    BooleanSupplier valid = () -> !expired.get()
        && System.nanoTime() < deadlineNanos && stillCallable.getAsBoolean() && sessionCurrent();
    try {
      if (!valid.getAsBoolean()) throw invalid();
      if (connection.getResponseCode() != 200 || connection.getHeaderField("x-talrerix-offline") != null)
        throw invalid();
      try (InputStream input = connection.getInputStream()) {
        String dataUrl = NativeCallAvatarPayload.read(input, connection.getContentType(),
            connection.getContentLengthLong(), valid);
        // The part after the first comma of the data URL is decoded only for its bounds. A failed
        // decode leaves width or height below 1 and is rejected. Each side may be at most 4096 and
        // the area at most 16,777,216 pixels.
        String encoded = dataUrl.substring(dataUrl.indexOf(',') + 1);
        byte[] picture = Base64.getDecoder().decode(encoded);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(picture, 0, picture.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096
            || bounds.outHeight > 4096
            || (long) bounds.outWidth * bounds.outHeight > 16_777_216L) throw invalid();
        // Scope and validity are checked again after the download, so a session or owner change
        // during the fetch discards the picture.
        scope(callId, localUser);
        if (!valid.getAsBoolean()) throw invalid();
        return dataUrl;
      }
    } finally { deadline.cancel(false); connection.disconnect(); }
  }

  @Override public String owner() throws Exception {
    String value = text(request("/api/me", null, null), "id", 200);
    if (!NativeCallRejectPolicy.validOwner(value)) throw invalid();
    // Once bound, the owner cannot change. A different id from a later call fails with the flag
    // true.
    if (boundOwner != null && !boundOwner.equals(value))
      throw new NativeIncomingCallSession.BackendFailure(true);
    boundOwner = value;
    return value;
  }

  private NativeIncomingCallSession.Call call(JSONObject item, String localUser) throws Exception {
    String callCode = text(item, "id", 100), caller = text(item, "caller", 200);
    String callee = text(item, "callee", 200), mode = text(item, "mode", 10);
    String status = text(item, "status", 24), name = text(item, "name", 512);
    // The item must be for this call, addressed to the local user as callee, from a different
    // valid caller, with a known mode and status.
    if (!id.equals(callCode) || !localUser.equals(callee)
        || !NativeCallRejectPolicy.validOwner(caller)
        || !NativeCallRejectPolicy.validOwner(callee) || caller.equals(callee)
        || (!"audio".equals(mode) && !"video".equals(mode))
        || (!"ringing".equals(status) && !"active".equals(status) && !"ended".equals(status)
            && !"rejected".equals(status) && !"missed".equals(status))) throw invalid();
    String offerType = null, offerSdp = null;
    JSONObject offer = item.optJSONObject("offer");
    if (offer != null) {
      offerType = text(offer, "type", 10); offerSdp = text(offer, "sdp", 24_000);
      if (!"offer".equals(offerType) || !offerSdp.startsWith("v=0")) throw invalid();
    }
    // videoUpgrade may be absent, JSON null or an object. A parse rejection becomes invalid().
    Object rawUpgrade = item.opt("videoUpgrade");
    if (rawUpgrade != null && rawUpgrade != JSONObject.NULL && !(rawUpgrade instanceof JSONObject))
      throw invalid();
    NativeCallVideoUpgrade upgrade;
    try {
      upgrade = NativeCallVideoUpgrade.parse(item.optJSONObject("videoUpgrade"),
          caller, callee, localUser);
    } catch (IllegalArgumentException rejected) { throw invalid(); }
    return new NativeIncomingCallSession.Call(
        callCode, caller, callee, name, mode, status, offerType, offerSdp, upgrade);
  }

  @Override public NativeIncomingCallSession.Call read(String callId, String localUser)
      throws Exception {
    scope(callId, localUser);
    JSONObject found = null;
    // Exactly one listed item may carry this call id. A duplicate is invalid, while no match fails
    // with the flag true.
    JSONArray items = request("/api/calls", localUser, null).optJSONArray("items");
    if (items == null) throw invalid();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item != null && id.equals(item.opt("id"))) {
        if (found != null) throw invalid(); found = item;
      }
    }
    if (found == null) throw new NativeIncomingCallSession.BackendFailure(true);
    return call(found, localUser);
  }

  private static boolean turnUrl(String value) {
    // Accepts only turn: or turns: with a hostname or bracketed IPv6 host, an explicit port and an
    // optional udp/tcp transport. A stun: URL, a missing port, or port 0 or above 65535 fails.
    Matcher matcher = Pattern.compile(
        "^turns?:(?:[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?|\\[[A-Fa-f0-9:]+\\]):"
            + "([0-9]{1,5})(?:\\?transport=(udp|tcp))?$").matcher(value);
    if (!matcher.matches()) return false;
    int port = Integer.parseInt(matcher.group(1)); return port > 0 && port <= 65535;
  }

  @Override public String configuration(String localUser) throws Exception {
    scope(id, localUser);
    JSONObject value = request("/api/calls/config", localUser, null);
    // The server must report calls enabled with relay-only transport. The returned configuration
    // is rebuilt only from validated fields, so other server fields are dropped.
    if (!Boolean.TRUE.equals(value.opt("enabled"))
        || !"relay".equals(value.opt("iceTransportPolicy"))) throw invalid();
    JSONArray source = value.optJSONArray("iceServers");
    if (source == null || source.length() == 0 || source.length() > 16) throw invalid();
    JSONArray result = new JSONArray();
    for (int index = 0; index < source.length(); index++) {
      JSONObject server = source.getJSONObject(index);
      Object urlsValue = server.opt("urls"); JSONArray urls;
      // A single string is treated as a one-element list. Each server needs 1 to 16 URLs, and
      // there may be 1 to 16 servers.
      if (urlsValue instanceof String) urls = new JSONArray().put(urlsValue);
      else if (urlsValue instanceof JSONArray) urls = (JSONArray) urlsValue;
      else urls = null;
      if (urls == null || urls.length() == 0 || urls.length() > 16) throw invalid();
      JSONArray kept = new JSONArray();
      for (int urlIndex = 0; urlIndex < urls.length(); urlIndex++) {
        Object entry = urls.get(urlIndex);
        if (!(entry instanceof String) || ((String) entry).length() > 2048
            || !turnUrl((String) entry)) throw invalid();
        kept.put(entry);
      }
      String username = text(server, "username", 4096), credential = text(server, "credential", 4096);
      // Usernames and credentials must be non-empty and contain no control or format characters.
      if (username.isEmpty() || credential.isEmpty()
          || Pattern.compile("[\\p{Cntrl}\\p{Cf}]").matcher(username).find()
          || Pattern.compile("[\\p{Cntrl}\\p{Cf}]").matcher(credential).find()) throw invalid();
      result.put(new JSONObject().put("urls", kept)
          .put("username", username).put("credential", credential));
    }
    JSONObject kept = new JSONObject().put("enabled", true)
        .put("iceServers", result).put("iceTransportPolicy", "relay");
    // The protocol flags are copied only when they equal exactly 1 and 2 respectively.
    if (Integer.valueOf(1).equals(value.opt("videoUpgradeProtocol")))
      kept.put("videoUpgradeProtocol", 1);
    if (Integer.valueOf(2).equals(value.opt("iceRestartProtocol")))
      kept.put("iceRestartProtocol", 2);
    return kept.toString();
  }

  @Override public NativeIncomingCallSession.Call accept(String callId, String localUser, String answer)
      throws Exception {
    scope(callId, localUser);
    if (answer == null || !answer.startsWith("v=0") || answer.length() > 24_000) throw invalid();
    JSONObject body = new JSONObject().put("action", "accept").put("id", id)
        .put("answer", new JSONObject().put("type", "answer").put("sdp", answer));
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); JSONObject response;
    // On a network error the request is retried once with the same 15 s deadline, after scope is
    // checked again.
    try { response = request("/api/calls", localUser, body, deadline); }
    catch (IOException exception) {
      // Retry once on a network error while the deadline has not passed.
      scope(callId, localUser); if (deadline - System.nanoTime() <= 0) throw invalid();
      response = request("/api/calls", localUser, body, deadline);
    }
    return call(response, localUser);
  }

  @Override
  public NativeIncomingCallSession.Call video(String callId, String localUser, String action,
      String upgradeId, String sdp)
      throws Exception {
    scope(callId, localUser);
    // Only the listed actions are accepted. An SDP is required for offer and answer and must be
    // absent for every other action.
    if (!Arrays.asList("video_offer", "video_answer", "video_reject",
        "video_cancel", "video_commit", "video_abort", "video_fallback").contains(action)
        || !ActiveCallPolicy.valid(upgradeId)) throw invalid();
    boolean description = "video_offer".equals(action) || "video_answer".equals(action);
    if (description ? sdp == null || !sdp.startsWith("v=0") || sdp.length() > 24_000 : sdp != null)
      throw invalid();
    JSONObject body = new JSONObject().put("action", action).put("id", id)
        .put("upgrade", upgradeId);
    if ("video_offer".equals(action)) body.put("offer", new JSONObject()
        .put("type", "offer").put("sdp", sdp));
    if ("video_answer".equals(action)) body.put("answer", new JSONObject()
        .put("type", "answer").put("sdp", sdp));
    NativeIncomingCallSession.Call call = call(request("/api/calls", localUser, body), localUser);
    // The response must echo the same upgrade id the request named.
    if (call.videoUpgrade == null || !upgradeId.equals(call.videoUpgrade.id)) throw invalid();
    return call;
  }

  @Override
  public String restart(String callId, String localUser, String action, int generation,
      String sdp)
      throws Exception {
    scope(callId, localUser);
    // Body building and response cleaning are done by NativeCallRestartJson. Scope is checked
    // before and after the request so a session change while it was in flight discards the result.
    JSONObject response = request("/api/calls/restart", localUser,
        NativeCallRestartJson.body(id, action, generation, sdp));
    scope(callId, localUser);
    return NativeCallRestartJson.clean(action, response).toString();
  }

  @Override public NativeIncomingCallSession.Call end(String callId, String localUser)
      throws Exception {
    scope(callId, localUser);
    // Ending sends only the call id. The returned call is validated like any other response.
    JSONObject body = new JSONObject().put("action", "end").put("id", id);
    return call(request("/api/calls", localUser, body), localUser);
  }
}
