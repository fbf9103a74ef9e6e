// Stand-in for the hotel's management and edge server, NOT the real one: a small local test
// double for the TV app. Tokens live in memory only, so restarting it revokes every device.
// Run: java stubs/server/HotelServer.java PORT PAIRING_CODE DATA_DIR [HOST_NAME]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HotelServer {
    static final Map<String, String> devices = new ConcurrentHashMap<>(); // token -> device name
    static final SecureRandom random = new SecureRandom();
    static String code;
    static Path data;
    static String origin;

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java HotelServer.java PORT PAIRING_CODE DATA_DIR [HOST_NAME]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        code = args[1];
        data = Path.of(args[2]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        origin = "http://" + (args.length > 3 ? args[3] : "127.0.0.1") + ":" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            try (ex) { handle(ex); } catch (Exception e) { System.err.println("error: " + e); }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stand-in hotel server on " + origin + " serving " + data);
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/api/v1/devices/pair")) {
            String body = readBody(ex);
            String given = field(body, "code"), name = field(body, "name");
            if (!code.equals(given) || name == null || name.isBlank()) {
                send(ex, 403, "application/json", "{\"error\":\"refused\"}");
                return;
            }
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            String token = HexFormat.of().formatHex(raw);
            devices.put(token, name);
            System.out.println("paired device \"" + name + "\"");
            send(ex, 200, "application/json", "{\"token\":\"" + token + "\"}");
            return;
        }
        if (method.equals("GET") && path.equals("/logo.png")) { sendFile(ex, data.resolve("logo.png")); return; }
        boolean known = method.equals("POST") && path.equals("/api/v1/device/heartbeat")
                || method.equals("GET") && (path.equals("/api/v1/device/config")
                        || path.equals("/guide") || path.startsWith("/stream/"));
        if (!known) { send(ex, 404, "application/json", "{\"error\":\"not found\"}"); return; }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String device = auth != null && auth.startsWith("Bearer ") ? devices.get(auth.substring(7).trim()) : null;
        if (device == null) { send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}"); return; }
        if (path.equals("/api/v1/device/heartbeat")) {
            String version = field(readBody(ex), "app_version");
            System.out.println("heartbeat from \"" + device + "\" app_version=" + version);
            send(ex, 200, "application/json", "{}");
        } else if (path.equals("/api/v1/device/config")) {
            String json = Files.readString(data.resolve("config.json")).replace("{{origin}}", origin);
            send(ex, 200, "application/json", json);
        } else if (path.equals("/guide")) {
            sendFile(ex, data.resolve("guide.json"));
        } else {
            Path file = data.resolve("stream").resolve(path.substring("/stream/".length())).normalize();
            sendFile(ex, file.startsWith(data.resolve("stream")) ? file : data.resolve("missing"));
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readNBytes(8192), StandardCharsets.UTF_8);
    }

    /** Reads one string member of the app's small flat JSON request bodies. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) { send(ex, 404, "application/json", "{\"error\":\"not found\"}"); return; }
        String n = file.getFileName().toString();
        String type = n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".png") ? "image/png" : n.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
