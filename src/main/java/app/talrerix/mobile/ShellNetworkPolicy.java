/*
 * Holds the timeouts, size cap and helpers for fetching shell assets. readWithinDeadline runs a
 * read on a shared pool and gives up after a total deadline, and acceptable checks the status and
 * the content type for each extension. delegateAccessResponse and requiresWebView mark HTML access
 * denials that are handed to WebView.
 */
package app.talrerix.mobile;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ShellNetworkPolicy {

    public static final int CONNECT_MS = 1_000;
    public static final int READ_MS = 1_000;
    public static final int TOTAL_MS = 1_200;
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * Eight fixed threads and a queue of 64. A submit beyond that throws
     * RejectedExecutionException. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService READERS = new ThreadPoolExecutor(
        8,
        8,
        30L,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(64),
        task -> {
            var thread = new Thread(task, "talrerix-shell-fetch");
            thread.setDaemon(true);
            return thread;
        }
    );

    private ShellNetworkPolicy() {}

    public static final class WebViewResponseRequired extends IOException {
        public WebViewResponseRequired() {
            super("HTTPS access response requires WebView");
        }
    }

    public static byte[] readWithinDeadline(Callable<byte[]> read) throws Exception {
        return readWithinDeadline(read, TOTAL_MS);
    }

    static byte[] readWithinDeadline(Callable<byte[]> read, int totalMs) throws Exception {
        Future<byte[]> future = READERS.submit(read);
        try {
            // Throws TimeoutException after totalMs, and ExecutionException when the read itself
            // fails.
            return future.get(totalMs, TimeUnit.MILLISECONDS);
        } finally {
            // Cancelling with interrupt stops a read still running after a timeout; after success
            // it has no effect.
            future.cancel(true);
        }
    }

    /**
     * HTML documents answered with 401 or 403 on a secure origin are left to WebView.
     */
    public static boolean delegateAccessResponse(String path, int status, boolean secureOrigin) {
        return secureOrigin
            && path != null
            && path.endsWith(".html")
            && (status == 401 || status == 403);
    }

    public static boolean requiresWebView(Throwable error) {
        // Walks at most six levels of causes, so a WebViewResponseRequired wrapped in an
        // ExecutionException is found at depth 1.
        for (int depth = 0; error != null && depth < 6; depth++, error = error.getCause()) {
            if (error instanceof WebViewResponseRequired) return true;
        }
        return false;
    }

    public static boolean acceptable(String path, int status, String contentType) {
        if (status != 200 || contentType == null) return false;
        // Drops parameters and case, so "Text/HTML; charset=utf-8" becomes "text/html". path must
        // not be null.
        var type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (path.endsWith(".html")) return "text/html".equals(type);
        if (path.endsWith(".js") || path.endsWith(".mjs")) {
            return "application/javascript".equals(type) || "text/javascript".equals(type);
        }
        if (path.endsWith(".css")) return "text/css".equals(type);
        if (path.endsWith(".json")) return "application/json".equals(type);
        if (path.endsWith(".png")) return "image/png".equals(type);
        if (path.endsWith(".webp")) return "image/webp".equals(type);
        if (path.endsWith(".svg")) return "image/svg+xml".equals(type);
        if (path.endsWith(".txt")) return "text/plain".equals(type);
        if (path.endsWith(".woff")) return "font/woff".equals(type);
        if (path.endsWith(".woff2")) return "font/woff2".equals(type);
        if (path.endsWith(".ttf")) return "font/ttf".equals(type);
        if (path.endsWith(".webmanifest")) {
            return "application/manifest+json".equals(type) || "application/json".equals(type);
        }
        // Any other extension is refused.
        return false;
    }
}
