/*
 * Runs a connectivity check in the background and hands its outcome to a callback as a JSON
 * string. check resolves the host through NetworkDnsDeadline, then sends a GET to the origin's
 * /healthz path over HTTPS, filling dnsOk, httpsOk, stage, status, category and elapsedMs along
 * the way. Every failure is mapped to a category string instead of being thrown. When both workers
 * are busy, start reports "busy" at once on the calling thread.
 */
package app.talrerix.mobile;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class NetworkConnectionProbe {
    public interface Result {
        /**
         * Runs on a worker thread for a completed check, but on the caller's thread when the pool
         * rejects the task.
         */
        void accept(String json);
    }

    /**
     * With a SynchronousQueue and at most two threads, a third concurrent start is rejected rather
     * than queued; idle threads end after 15 seconds, and daemon threads do not keep the process
     * alive.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(0, 2,
            15L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "talrerix-network-check");
        thread.setDaemon(true);
        return thread;
    });

    private NetworkConnectionProbe() {
    }

    public static void start(Result result) {
        try {
            workers.execute(() -> result.accept(check().toString()));
        } catch (RuntimeException ignored) {
            // This fallback has no stage or elapsedMs fields.
            result.accept("{\"dnsOk\":false,\"httpsOk\":false,\"category\":\"busy\"}");
        }
    }

    public static JSONObject check() {
        JSONObject result = new JSONObject();
        long started = System.nanoTime();
        HttpsURLConnection connection = null;
        try {
            // Both flags start false so any early exit reports failure.
            result.put("dnsOk", false);
            result.put("httpsOk", false);
            // stage tells the SocketTimeoutException handler whether the DNS step or the HTTPS
            // step timed out.
            result.put("stage", "dns");
            InetAddress[] addresses = NetworkDnsDeadline.resolve();
            if (addresses.length == 0) throw new UnknownHostException();

            result.put("dnsOk", true);
            result.put("stage", "https");
            connection = (HttpsURLConnection) new URL(DemoEndpoint.ORIGIN + "/healthz").openConnection();
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            // Redirects are not followed, so a 3xx is reported as category "http" with its status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            result.put("status", status);
            if (status != HttpURLConnection.HTTP_OK) {
                result.put("category", "http");
                // The finally block still runs, so disconnect and elapsedMs happen on this early
                // return too.
                return result;
            }

            // One byte beyond the 256-byte limit is read to detect oversized responses.
            byte[] buffer = new byte[257];
            int total = 0;
            try (InputStream input = connection.getInputStream()) {
                while (total < buffer.length) {
                    int read = input.read(buffer, total, buffer.length - total);
                    if (read < 0) break;
                    total += read;
                }
            }
            // Example: a 300-byte body stops at 257 bytes and is reported as "response" without
            // parsing.
            if (total > 256) {
                result.put("category", "response");
            } else {
                // A body that is not a JSON object throws here and ends up as category
                // "connection".
                JSONObject payload = new JSONObject(new String(buffer, 0, total, "UTF-8"));
                // Only an ok value that reads as true counts as reachable.
                boolean ok = payload.optBoolean("ok", false);
                result.put("httpsOk", ok);
                result.put("category", ok ? "reachable" : "response");
            }
        } catch (NetworkDnsDeadline.Busy ignored) {
            put(result, "category", "dns_busy");
        } catch (UnknownHostException ignored) {
            put(result, "category", "dns");
        } catch (SSLException ignored) {
            put(result, "category", "tls");
        } catch (SocketTimeoutException ignored) {
            put(result, "category", "dns".equals(result.optString("stage")) ? "dns_timeout" : "timeout");
        } catch (Exception ignored) {
            put(result, "category", "connection");
        } finally {
            if (connection != null) connection.disconnect();
            put(result, "elapsedMs", (System.nanoTime() - started) / 1_000_000L);
        }
        return result;
    }

    /**
     * Swallows put failures so the catch and finally blocks cannot throw.
     */
    private static void put(JSONObject result, String name, Object value) {
        try {
            result.put(name, value);
        } catch (Exception ignored) {
        }
    }
}
