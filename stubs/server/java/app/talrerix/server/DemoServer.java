/*
 * A working replacement for the TALRERIX server behind https://demo-origin.example, which can't be
 * had. It serves every endpoint the app calls over TLS on 127.0.0.1:443 (the JVM maps the name to
 * this machine and trusts the certificate made by make-files.sh) and keeps real state: accounts by
 * session cookie, calls that move from ringing to active, rejected or ended by what is posted, their
 * video upgrades and ICE restarts, push bindings and their rotation, the release and its packages,
 * and a maintenance switch under which every answer is 503. What another person or the page's own
 * server side would do (sign in, ring someone, issue a push receipt, offer a restart) is seeded
 * through its methods.
 */
package app.talrerix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class DemoServer {
    public static final String ORIGIN = "https://demo-origin.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, List<String>> VIDEO_FROM = Map.of(
        "video_answer", List.of("pending"), "video_reject", List.of("pending"),
        "video_cancel", List.of("pending"), "video_commit", List.of("answered"),
        "video_abort", List.of("pending", "answered"),
        "video_fallback", List.of("pending", "answered", "committed"));
    private static final Map<String, String> VIDEO_TO = Map.of(
        "video_answer", "answered", "video_reject", "rejected", "video_cancel", "cancelled",
        "video_commit", "committed", "video_abort", "aborted", "video_fallback", "audio_fallback");
    private static DemoServer running;

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private final File files;
    private final byte[] avatar;
    private volatile boolean maintenance;
    private volatile int releaseCode = 344;

    private static final class Call {
        final String id, caller, callee, offer;
        String mode, status, answer;
        JSONObject video;
        int restartRevision;
        boolean restartRequested;
        JSONObject restart;

        Call(String id, String caller, String callee, String mode) {
            this.id = id; this.caller = caller; this.callee = callee; this.mode = mode;
            status = "ringing";
            offer = sdp("offer " + id);
        }

        synchronized JSONObject view() throws Exception {
            return new JSONObject().put("id", id).put("caller", caller).put("callee", callee)
                .put("name", caller).put("mode", mode).put("status", status)
                .put("offer", new JSONObject().put("type", "offer").put("sdp", offer))
                .put("videoUpgrade", video == null ? JSONObject.NULL : video);
        }
    }

    private static final class Grant {
        final String grant;
        String token;
        long expires;

        Grant(String grant, String token, long expires) { this.grant = grant; this.token = token; this.expires = expires; }
    }

    /** A refused request: its status and reason go back as the answer. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) { super(reason); this.status = status; }
    }

    private DemoServer(File files) throws Exception {
        this.files = files;
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, 0x267A58);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        avatar = png.toByteArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(files, "server.p12"))) {
            keys.load(input, "talrerix".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "talrerix".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "demo-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the replacement once per class loader; its files lie in talrerix.server.dir. */
    public static synchronized DemoServer start() throws Exception {
        if (running == null) running = new DemoServer(new File(System.getProperty("talrerix.server.dir", "target/server")));
        return running;
    }

    // What other people and the page's server side do.

    /** Signs an account in and returns its session cookie's value. */
    public String signIn(String account) {
        String session = hex(16);
        sessions.put(session, account);
        return session;
    }

    /** Another account calls this one; returns the ringing call's id. */
    public String ring(String caller, String callee, String mode) {
        Call call = new Call("call-" + hex(6), caller, callee, mode);
        calls.put(call.id, call);
        return call.id;
    }

    /** The caller hangs up before the call is answered. */
    public void hangUp(String callId) {
        Call call = calls.get(callId);
        synchronized (call) { call.status = "ended"; }
    }

    public String status(String callId) {
        Call call = calls.get(callId);
        synchronized (call) { return call.status; }
    }

    /** The peer offers an ICE restart on an active call. */
    public void offerRestart(String callId) throws Exception {
        Call call = calls.get(callId);
        synchronized (call) {
            call.restartRevision++;
            call.restart = new JSONObject().put("revision", call.restartRevision)
                .put("expiresAt", System.currentTimeMillis() + 30_000)
                .put("offer", new JSONObject().put("type", "offer").put("sdp", sdp("restart " + call.restartRevision)));
        }
    }

    /** The receipt the page gets when it registers a device token: owner, binding and expiry. */
    public JSONObject receipt(String account, String provider, String token) throws Exception {
        Grant grant = new Grant(hex(32), token, System.currentTimeMillis() + 3L * 86_400_000L);
        grants.put(provider + ":" + account, grant);
        return new JSONObject().put("owner", account).put("binding", grant.grant).put("expires", grant.expires);
    }

    /** The account's binding as pushes carry it: the SHA-256 of its grant. */
    public String deliveryBinding(String account, String provider) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(grants.get(provider + ":" + account).grant.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    /** The server forgets a device binding, as when the account signs out elsewhere. */
    public void forget(String account, String provider) {
        grants.remove(provider + ":" + account);
    }

    public String token(String account, String provider) {
        return grants.get(provider + ":" + account).token;
    }

    public void maintenance(boolean on) {
        maintenance = on;
    }

    /** The publisher announces a build; the package stays the one make-files.sh made. */
    public void publish(int versionCode) {
        releaseCode = versionCode;
    }

    // The endpoints.

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            try {
                if (maintenance) throw new Refusal(503, "maintenance");
                switch (path) {
                    case "/healthz" -> json(exchange, new JSONObject().put("ok", true));
                    case "/mobile-release.json" -> {
                        byte[] release = Files.readAllBytes(new File(files, "talrerix-3.0-344.apk").toPath());
                        json(exchange, new JSONObject().put("versionCode", releaseCode).put("version", "3.0")
                            .put("url", "/talrerix-3.0-344.apk").put("size", release.length)
                            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(release))));
                    }
                    case "/app", "/login" -> send(exchange, 200, "text/html; charset=utf-8", page(path));
                    case "/app.js" -> send(exchange, 200, "application/javascript",
                        "window.talrerixApp=true;".getBytes(StandardCharsets.UTF_8));
                    case "/api/me" -> json(exchange, new JSONObject().put("id", account(exchange, false, false)));
                    case "/api/calls" -> calls(exchange);
                    case "/api/calls/config" -> configuration(exchange);
                    case "/api/calls/restart" -> restart(exchange);
                    case "/api/calls/invite-status" -> inviteStatus(exchange);
                    case "/api/call-avatar" -> {
                        participant(account(exchange, true, false), query(exchange, "call"));
                        send(exchange, 200, "image/png", avatar);
                    }
                    case "/demo/native-push/rotate" -> rotate(exchange, "FCM");
                    case "/demo/native-push-rustore/rotate" -> rotate(exchange, "RUSTORE");
                    default -> {
                        File file = new File(files, path.substring(1));
                        if (!path.matches("/talrerix-[a-z0-9.-]+\\.apk") || !file.isFile()) throw new Refusal(404, "not-found");
                        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
                    }
                }
            } catch (Refusal refusal) {
                send(exchange, refusal.status, "application/json",
                    new JSONObject().put("error", refusal.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception failure) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The account of the request's session; the account header must name it, writes need the origin. */
    private String account(HttpExchange exchange, boolean header, boolean write) throws Refusal {
        String session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            List<HttpCookie> parsed = HttpCookie.parse(cookie.trim());
            if ("__Host-talrerix".equals(parsed.get(0).getName())) session = parsed.get(0).getValue();
        }
        String account = session == null ? null : sessions.get(session);
        if (account == null) throw new Refusal(401, "signed-out");
        if (header && !account.equals(exchange.getRequestHeaders().getFirst("x-talrerix-account"))) throw new Refusal(403, "account");
        if (write && !ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))) throw new Refusal(403, "origin");
        return account;
    }

    private Call participant(String account, String callId) throws Refusal {
        Call call = callId == null ? null : calls.get(callId);
        if (call == null || (!account.equals(call.caller) && !account.equals(call.callee))) throw new Refusal(404, "no-call");
        return call;
    }

    private void calls(HttpExchange exchange) throws Exception {
        if ("GET".equals(exchange.getRequestMethod())) {
            String account = account(exchange, true, false);
            String active = query(exchange, "active");
            org.json.JSONArray items = new org.json.JSONArray();
            for (Call call : calls.values()) {
                if ((account.equals(call.caller) || account.equals(call.callee)) && (active == null || active.equals(call.id))) {
                    items.put(call.view());
                }
            }
            json(exchange, new JSONObject().put("items", items));
            return;
        }
        String account = account(exchange, true, true);
        JSONObject body = body(exchange);
        Call call = participant(account, body.optString("id"));
        String action = body.optString("action");
        synchronized (call) {
            switch (action) {
                case "reject", "accept" -> {
                    if (!account.equals(call.callee) || !"ringing".equals(call.status)) throw new Refusal(409, "not-ringing");
                    if ("accept".equals(action)) {
                        String answer = body.getJSONObject("answer").getString("sdp");
                        if (!answer.startsWith("v=0")) throw new Refusal(400, "answer");
                        call.answer = answer;
                    }
                    call.status = "accept".equals(action) ? "active" : "rejected";
                }
                case "end" -> {
                    if ("ringing".equals(call.status) || "active".equals(call.status)) call.status = "ended";
                }
                case "video_offer" -> {
                    if (!"active".equals(call.status)) throw new Refusal(409, "not-active");
                    call.video = new JSONObject().put("id", body.getString("upgrade")).put("from", account)
                        .put("status", "pending").put("expires", System.currentTimeMillis() + 30_000)
                        .put("offer", body.getJSONObject("offer"));
                }
                default -> {
                    List<String> from = VIDEO_FROM.get(action);
                    if (from == null) throw new Refusal(400, "action");
                    if (!"active".equals(call.status) || call.video == null
                        || !call.video.getString("id").equals(body.optString("upgrade"))
                        || !from.contains(call.video.getString("status"))) throw new Refusal(409, "video-state");
                    if ("video_answer".equals(action)) call.video.put("answer", body.getJSONObject("answer"));
                    if ("video_commit".equals(action)) call.mode = "video";
                    if ("video_fallback".equals(action)) call.mode = "audio";
                    call.video.put("status", VIDEO_TO.get(action));
                }
            }
            json(exchange, call.view());
        }
    }

    private void configuration(HttpExchange exchange) throws Exception {
        String account = account(exchange, true, false);
        json(exchange, new JSONObject().put("enabled", true).put("iceTransportPolicy", "relay")
            .put("iceServers", new org.json.JSONArray().put(new JSONObject()
                .put("urls", new org.json.JSONArray().put("turns:demo-origin.example:5349?transport=tcp"))
                .put("username", account).put("credential", hex(8))))
            .put("videoUpgradeProtocol", 1).put("iceRestartProtocol", 2));
    }

    private void restart(HttpExchange exchange) throws Exception {
        JSONObject body = body(exchange);
        Call call = participant(account(exchange, true, true), body.optString("id"));
        synchronized (call) {
            if (!"active".equals(call.status)) throw new Refusal(409, "not-active");
            JSONObject answer = new JSONObject();
            switch (body.optString("action")) {
                case "advertise" -> answer.put("supported", true);
                case "request" -> answer.put("ok", call.restartRequested = true);
                case "read" -> answer.put("supported", true).put("requested", call.restartRequested)
                    .put("revision", call.restartRevision)
                    .put("restart", call.restart == null ? JSONObject.NULL : call.restart);
                case "answer" -> {
                    if (call.restart == null || body.optInt("revision") != call.restartRevision) throw new Refusal(409, "revision");
                    call.restart = null;
                    call.restartRequested = false;
                    answer.put("ok", true);
                }
                default -> throw new Refusal(400, "action");
            }
            json(exchange, answer);
        }
    }

    private void inviteStatus(HttpExchange exchange) throws Exception {
        String account = account(exchange, true, false);
        Call call = calls.get(String.valueOf(query(exchange, "id")));
        if (call == null || !account.equals(call.callee)) throw new Refusal(404, "no-call");
        synchronized (call) {
            json(exchange, new JSONObject().put("id", call.id).put("ringing", "ringing".equals(call.status)));
        }
    }

    private void rotate(HttpExchange exchange, String provider) throws Exception {
        String account = account(exchange, false, true);
        JSONObject body = body(exchange);
        Grant grant = grants.get(provider + ":" + account);
        if (grant == null || !grant.grant.equals(body.optString("grant"))) throw new Refusal(409, "registration");
        synchronized (grant) {
            grant.token = body.getString("token");
            grant.expires = System.currentTimeMillis() + 7L * 86_400_000L;
            json(exchange, new JSONObject().put("ok", true).put("sequence", body.getLong("sequence"))
                .put("refreshExpires", grant.expires));
        }
    }

    // Plumbing.

    private static byte[] page(String path) {
        return ("<!doctype html><html><head><meta charset=\"utf-8\"><title>TALRERIX</title></head>"
            + "<body data-page=\"" + path + "\"><script src=\"/app.js\"></script></body></html>")
            .getBytes(StandardCharsets.UTF_8);
    }

    private static String sdp(String session) {
        return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=" + session + "\r\nt=0 0\r\n";
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, JSONObject value) throws IOException {
        send(exchange, 200, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
