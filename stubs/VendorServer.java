/*
 * STAND-IN for the IPTV vendor's server, written here from the app's ApiClient; it is not the
 * vendor's code. It answers the JSON calls that ApiClient makes, on the JDK's own HTTP server:
 *   /api/register.php  records the device and its app version
 *   /api/status.php    the licence answer: it always refuses ("expired"); it grants no trial or
 *                      licence to any device, and no setting changes that
 *   /api/playlist.php  no playlist while the licence is refused (ok 0)
 *   /api/ping.php      records the device mode
 *   /api/app_version.php and /download/NAME: the update it was started with, if any
 * Start: java stubs/VendorServer.java PORT [APK VERSION_NAME VERSION_CODE]
 * then run the app with -Diptv.server=http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class VendorServer {
    /** Device id to the app version it registered with. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Device id to the mode of its latest ping. */
    public final Map<String, String> pings = new ConcurrentHashMap<>();
    /** How often the update was downloaded. */
    public final AtomicInteger downloads = new AtomicInteger();
    private final HttpServer server;
    private final File apk;
    private final String versionName;
    private final int versionCode;

    /** Listens on 127.0.0.1:port (0 picks a free port); apk may be null for no update. */
    public VendorServer(int port, File apk, String versionName, int versionCode) throws IOException {
        this.apk = apk;
        this.versionName = versionName;
        this.versionCode = versionCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String device = q.getOrDefault("device_id", "");
        if (path.startsWith("/download/") && apk != null && path.equals("/download/" + apk.getName())) {
            downloads.incrementAndGet();
            send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            return;
        }
        if (!path.startsWith("/api/") || device.isEmpty()) {
            json(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        switch (path.substring(5)) {
            case "register.php":
                devices.put(device, q.getOrDefault("version", ""));
                json(ex, 200, "{\"ok\":1}");
                return;
            case "status.php":
                json(ex, 200, "{\"status\":\"expired\"}");
                return;
            case "playlist.php":
                json(ex, 200, "{\"ok\":0,\"error\":\"licence expired\"}");
                return;
            case "ping.php":
                pings.put(device, q.getOrDefault("mode", ""));
                json(ex, 200, "{\"ok\":1}");
                return;
            case "app_version.php":
                if (apk == null) { json(ex, 200, "{\"update_available\":false}"); return; }
                String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + apk.getName();
                json(ex, 200, "{\"version_name\":\"" + versionName + "\",\"version_code\":" + versionCode + ",\"download_url\":\"" + url + "\"}");
                return;
            default:
                json(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File apk = args.length > 1 ? new File(args[1]) : null;
        VendorServer s = new VendorServer(port, apk, args.length > 2 ? args[2] : "", args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("Vendor stand-in on http://127.0.0.1:" + s.port() + (apk == null ? "" : " offering " + apk + " " + args[2]));
    }
}
