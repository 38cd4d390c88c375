/*
 * Fetches the server's invite status for one call id over HTTPS and turns the JSON body into a
 * Reply through the supplied Decoder, all within one deadline of at most three seconds. Before and
 * after each blocking step, check aborts the read in four cases: the deadline has passed, the
 * shared scheduler has fired, the Current reports the event stale, or the session cookie differs
 * from the one captured at construction. At the deadline the scheduled task disconnects the
 * connection, so a blocked call fails instead of waiting for its own timeout.
 */
package app.talrerix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class IncomingCallCurrentProbe implements IncomingCallCurrentPolicy.Probe {
  /**
   * One daemon thread serves every probe. Its tasks only set a flag and disconnect, so they stay
   * short and never keep the process alive.
   */
  private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "talrerix-invite-deadline");
    thread.setDaemon(true);
    return thread;
  });

  public interface Cookies { String current(); }
  public interface Decoder { IncomingCallCurrentPolicy.Reply decode(String body) throws Exception; }
  interface Connections { HttpsURLConnection open(URL url) throws Exception; }

  private final String id;
  private final String owner;
  private final Cookies cookies;
  private final IncomingCallCurrentPolicy.Current current;
  /**
   * Captured once at construction. check compares each fresh read of the cookies against it, so a
   * session change mid-request aborts the read.
   */
  private final String cookie;
  private final Decoder decoder;
  private final Connections connections;
  private final int timeoutMs;

  public IncomingCallCurrentProbe(
      String id,
      String owner,
      Cookies cookies,
      IncomingCallCurrentPolicy.Current current,
      Decoder decoder
  ) {
    this(id, owner, cookies, current, decoder, url -> (HttpsURLConnection) url.openConnection(), 3000);
  }

  IncomingCallCurrentProbe(
      String id,
      String owner,
      Cookies cookies,
      IncomingCallCurrentPolicy.Current current,
      Decoder decoder,
      Connections connections,
      int timeoutMs
  ) {
    if (connections == null || timeoutMs < 1 || timeoutMs > 3000) throw new IllegalArgumentException();
    this.connections = connections;
    this.timeoutMs = timeoutMs;
    // The id is appended to the query string unescaped, so it is limited to 1 to 100 letters,
    // digits, underscores or hyphens.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}") ||
        !NativeCallRejectPolicy.validOwner(owner) || cookies == null ||
        current == null || decoder == null) throw new IllegalArgumentException();
    this.id = id;
    this.owner = owner;
    this.cookies = cookies;
    this.current = current;
    this.decoder = decoder;
    cookie = NativeCallRejectPolicy.sessionCookie(cookies.current());
    if (cookie == null) throw new IllegalArgumentException("No current session");
  }

  private void check(AtomicBoolean timedOut, long deadline) throws IOException {
    // Comparing the difference with zero stays correct if nanoTime wraps, and reaching the
    // deadline exactly already counts as expired.
    if (timedOut.get() || System.nanoTime() - deadline >= 0 || !current.valid() ||
        !cookie.equals(
            NativeCallRejectPolicy.sessionCookie(cookies.current())
        )) {
      throw new IOException("Invite state unavailable");
    }
  }

  @Override
  public IncomingCallCurrentPolicy.Reply read() throws Exception {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    AtomicBoolean timedOut = new AtomicBoolean();
    check(timedOut, deadline);
    HttpsURLConnection connection = connections.open(new URL(
        DemoEndpoint.ORIGIN +
            "/api/calls/invite-status?id=" +
            id
    ));
    // Redirects are not followed, so a 3xx surfaces below as a non-200 status.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(timeoutMs);
    connection.setReadTimeout(timeoutMs);
    connection.setUseCaches(false);
    connection.setRequestMethod("GET");
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("x-talrerix-account", owner);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    // Math.max keeps the delay positive when setup has already used the whole budget: a remaining
    // -5 ns becomes 1 ns and fires at once.
    ScheduledFuture<?> deadlineTask = DEADLINES.schedule(() -> {
      timedOut.set(true);
      connection.disconnect();
    }, Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
    try {
      check(timedOut, deadline);
      // Connect and read timeouts apply per step, so only the deadline bounds the whole exchange.
      int status = connection.getResponseCode();
      check(timedOut, deadline);
      if (status != 200) return new IncomingCallCurrentPolicy.Reply(status, null, null);
      String type = connection.getContentType();
      if (type == null ||
          !type.toLowerCase(Locale.ROOT).startsWith(
              "application/json"
          )) {
        throw new IOException("Unexpected invite response");
      }
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        while (true) {
          check(timedOut, deadline);
          int count = input.read(buffer);
          check(timedOut, deadline);
          if (count < 0) break;
          // With 4000 bytes buffered, a further 200-byte read gives 4200 and fails, while a body
          // of exactly 4096 bytes is accepted.
          if (output.size() + count > 4096) {
            throw new IOException("Invite response too large");
          }
          output.write(buffer, 0, count);
        }
        IncomingCallCurrentPolicy.Reply reply = decoder.decode(new String(
            output.toByteArray(),
            StandardCharsets.UTF_8
        ));
        // Checked again after decoding, so a reply produced after expiry or a session change is
        // discarded.
        check(timedOut, deadline);
        return reply;
      }
    } finally {
      // cancel(false) does not interrupt a running task. disconnect runs on every exit path,
      // including the early non-200 return and exceptions.
      deadlineTask.cancel(false);
      connection.disconnect();
    }
  }
}
