/*
 * Asks the app server whether one call is still live, for a fixed account and the session cookie
 * captured at construction. active first confirms once through /api/me that the session belongs to
 * the owner, then fetches the active-call list and checks the single matching row for consistent
 * parties, id and mode. Each step rechecks current(), so closing the probe, losing ownership or a
 * changed session cookie aborts with a definite Failure, and close also disconnects the in-flight
 * request. The video-upgrade methods open a time window in which a mode other than the committed
 * one is still accepted.
 */
package app.talrerix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies the session owner and the activity of a call before native handling. */
public final class NativeActiveCallProbe implements AutoCloseable {
  /**
   * One shared daemon thread fires the 15-second hard deadline of every probe's request and does
   * not keep the process alive.
   */
  private static final ScheduledExecutorService DEADLINES =
    Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, "talrerix-active-presence-deadlines");
      thread.setDaemon(true);
      return thread;
    });
  private final Cookies cookies;
  private final BooleanSupplier owned;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final String id;
  private final String owner;
  private final String cookie;
  private volatile HttpsURLConnection inFlight;
  private volatile String mode;
  private volatile String expectedVideoUpgrade;
  private volatile boolean videoUpgradePrepared;
  private volatile long videoUpgradeUntil;
  /**
   * Set after the first successful /api/me check, so the identity is checked once per probe; only
   * touched inside the synchronized active().
   */
  private boolean identityVerified;

  /** Opens the default video-upgrade window. */
  public void prepareVideoUpgrade() { prepareVideoUpgrade(30_000L); }

  /** Lets the call report video mode until the given window, capped at 30 seconds, expires. */
  public void prepareVideoUpgrade(long millis) {
    // The window is clamped to 1..30,000 ms, so 45,000 becomes 30,000 and 0 becomes 1. Writing the
    // deadline before the volatile flag means a reader that sees the flag also sees the new
    // deadline.
    videoUpgradeUntil = System.nanoTime()
      + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, Math.min(30_000L, millis)));
    videoUpgradePrepared = true;
  }

  /** Remembers the video-upgrade request whose audio fallback may be accepted. */
  public void rememberVideoUpgrade(String requestId) {
    // An invalid id clears any earlier remembered request instead of keeping it.
    expectedVideoUpgrade = ActiveCallPolicy.valid(requestId) ? requestId : null;
  }

  public void prepareVideoUpgrade(long millis, String requestId) {
    rememberVideoUpgrade(requestId);
    prepareVideoUpgrade(millis);
  }

  /** Accepts only a participant's audio fallback from the remembered upgrade request. */
  private boolean audioFallback(JSONObject row, String caller, String callee) {
    String expected = expectedVideoUpgrade;
    // True when the committed mode is still video and the row reports an active audio call whose
    // videoUpgrade object names the remembered request, has status audio_fallback and was sent by
    // either party.
    return "video".equals(mode)
      && "audio".equals(row.opt("mode")) && "active".equals(row.opt("status"))
      && expected != null
      && row.optJSONObject("videoUpgrade") instanceof JSONObject upgrade
      && expected.equals(upgrade.opt("id")) && "audio_fallback".equals(upgrade.opt("status"))
      && (caller.equals(upgrade.opt("from")) || callee.equals(upgrade.opt("from")));
  }

  /** Commits the call mode and closes the video-upgrade window. */
  public void finishVideoUpgrade(boolean video) {
    mode = video ? "video" : "audio";
    videoUpgradePrepared = false;
  }

  public interface Cookies { String current(); }

  public static final class Failure extends Exception {
    /**
     * True for failures from the session check, a 4xx answer, or a mismatch in identity or call
     * row; false for timeouts, other statuses, wrong content and malformed bodies.
     */
    public final boolean definite;
    Failure(boolean definite) {
      super("Call activity could not be verified");
      this.definite = definite;
    }
  }

  public NativeActiveCallProbe(String id, String owner, boolean video,
    Cookies cookies, BooleanSupplier owned) {
    if (!ActiveCallPolicy.valid(id) || !NativeCallRejectPolicy.validOwner(owner)
      || cookies == null || owned == null) throw new IllegalArgumentException();
    this.id = id;
    this.owner = owner;
    this.mode = video ? "video" : "audio";
    this.cookies = cookies;
    this.owned = owned;
    // The cookie is captured once; every request sends this value and current() compares the live
    // cookie against it.
    this.cookie = NativeCallRejectPolicy.sessionCookie(cookies.current());
    if (this.cookie == null) throw new IllegalArgumentException("No current app session");
  }

  /**
   * A runtime exception from the ownership supplier or the cookie source is also turned into a
   * definite failure.
   */
  private void current() throws Failure {
    try {
      if (closed.get() || !owned.getAsBoolean()
        || !cookie.equals(NativeCallRejectPolicy.sessionCookie(cookies.current()))) {
        throw new Failure(true);
      }
    } catch (RuntimeException cookieFailure) {
      throw new Failure(true);
    }
  }

  /**
   * With session true it fetches /api/me; otherwise it looks up the active call for id and sends
   * the owner header.
   */
  private JSONObject request(boolean session) throws Exception {
    current();
    URL url = new URL(DemoEndpoint.ORIGIN + (session
      ? "/api/me" : "/api/calls?active=" + id));
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Published so close() can disconnect a request blocked in connect or read.
    inFlight = connection;
    AtomicBoolean timedOut = new AtomicBoolean();
    // Redirects are not followed, so a 3xx answer reaches the status check and fails as not
    // definite.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    if (!session) connection.setRequestProperty("x-talrerix-account", owner);
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
    // The connect and read timeouts bound only single waits; this task limits the whole exchange
    // to 15 seconds by disconnecting, which makes a blocked read fail.
    ScheduledFuture<?> deadlineTask = DEADLINES.schedule(() -> {
      timedOut.set(true);
      connection.disconnect();
    }, 15, TimeUnit.SECONDS);
    try {
      current();
      int status = connection.getResponseCode();
      if (status != 200) {
        // Only 4xx answers are definite; 5xx and other non-200 codes such as 204 are not.
        throw new Failure(status >= 400 && status < 500);
      }
      String type = connection.getContentType();
      if (type == null || !"application/json".equalsIgnoreCase(
        type.split(";", 2)[0].trim())
        || connection.getHeaderField("x-talrerix-offline") != null) {
        throw new Failure(false);
      }
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream body = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while (true) {
          current();
          // The deadline is checked both before and after the blocking read, so data returned
          // after the deadline task disconnected is not used.
          if (timedOut.get() || System.nanoTime() >= deadline) throw new Failure(false);
          read = input.read(buffer);
          if (timedOut.get() || System.nanoTime() >= deadline) throw new Failure(false);
          if (read < 0) break;
          // The body is capped at 1,048,576 bytes; for example, 1,048,000 buffered plus a full
          // 8,192-byte read exceeds it and fails.
          if (body.size() + read > 1_048_576) throw new Failure(false);
          body.write(buffer, 0, read);
        }
        current();
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      deadlineTask.cancel(false);
      connection.disconnect();
      // The field is cleared only if no newer request has replaced it.
      if (inFlight == connection) inFlight = null;
    }
  }

  private static String text(JSONObject value, String key, int max) throws Failure {
    Object field = value.opt(key);
    // Accepts a non-empty string of at most max characters; numbers, null, missing or longer
    // values fail as not definite.
    if (field instanceof String text && !text.isEmpty() && text.length() <= max) return text;
    throw new Failure(false);
  }

  public synchronized boolean active() throws Exception {
    current();
    if (!identityVerified) {
      if (!owner.equals(text(request(true), "id", 200))) {
        throw new Failure(true);
      }
      identityVerified = true;
    }
    JSONObject response = request(false);
    JSONArray rows = response.optJSONArray("items");
    // A missing list or more than 200 rows counts as a malformed answer.
    if (rows == null || rows.length() > 200) throw new Failure(false);
    JSONObject match = null;
    for (int index = 0; index < rows.length(); index += 1) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) throw new Failure(false);
      if (id.equals(row.opt("id"))) {
        // Two rows with the same id make the answer ambiguous.
        if (match != null) throw new Failure(false);
        match = row;
      }
    }
    // No matching row means the call is no longer active.
    if (match == null) return false;
    String caller = text(match, "caller", 200);
    String callee = text(match, "callee", 200);
    String state = text(match, "status", 24);
    // Because && binds tighter than ||, the mode clause fails only when the row's mode differs
    // from the committed one, no open upgrade window covers a reported video mode, and the row is
    // not the accepted audio fallback.
    if (!NativeCallRejectPolicy.validOwner(caller) || !NativeCallRejectPolicy.validOwner(callee)
      || caller.equals(callee) || (!owner.equals(caller) && !owner.equals(callee))
      || !id.equals(text(match, "id", 100))
      || !mode.equals(text(match, "mode", 10)) && (!videoUpgradePrepared
      || System.nanoTime() >= videoUpgradeUntil
      || !"video".equals(text(match, "mode", 10)))
      && !audioFallback(match, caller, callee)) throw new Failure(true);
    current();
    // Ringing counts as live; ended, rejected and missed mean not live; any other status is
    // unknown and fails as not definite.
    if ("active".equals(state) || "ringing".equals(state)) return true;
    if ("ended".equals(state) || "rejected".equals(state) || "missed".equals(state)) return false;
    throw new Failure(false);
  }

  @Override public void close() {
    // closed is set before disconnecting, so a request that continues after the disconnect fails
    // in current().
    closed.set(true);
    HttpsURLConnection connection = inFlight;
    if (connection != null) connection.disconnect();
  }
}
