/*
 * Stand-in for the app's backend, which can't be reached here: the portal API
 * (api.portal.example: recommended games and the user's download records), the game store API
 * (api.gamestore.example: game versions) and the APK host (cdn.portal.example). It serves all
 * three on one port of this machine, from games.json, records.json and apk/ beside it; the JVM's
 * http.proxyHost and http.proxyPort lead the app's requests here, by their Host header.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    /**
     * Files go out in chunks of this size, one every tickMillis, so that a download takes a
     * while, as on a real network.
     */
    public static final int CHUNK = 8192;
    public volatile int tickMillis = 20;
    /**
     * False: Range headers are ignored, as some servers do, and the whole file goes out with 200.
     */
    public volatile boolean ranges = true;

    public final JsonArray games = load("games.json").getAsJsonArray();
    public JsonArray records = load("records.json").getAsJsonArray();
    public final HttpServer server;

    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts a backend and leads the JVM's HTTP requests to it.
     */
    public static Backend startAsProxy() throws IOException {
        Backend backend = new Backend();
        System.setProperty("http.proxyHost", backend.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
        return backend;
    }

    /**
     * Back to the records as records.json seeds them, and the first pace.
     */
    public synchronized void reset() {
        records = load("records.json").getAsJsonArray();
        tickMillis = 20;
        ranges = true;
    }

    public static JsonElement load(String name) {
        return JsonParser.parseReader(new InputStreamReader(
                Backend.class.getResourceAsStream(name), StandardCharsets.UTF_8));
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("cdn.portal.example") && path.startsWith("/apk/")) {
                sendFile(exchange, path.substring("/apk/".length()));
                return;
            }
            Map<String, String> form = form(exchange);
            JsonObject answer;
            if (host.equals("api.portal.example") && path.equals("/index/index/list")) {
                answer = gameList();
            } else if (host.equals("api.gamestore.example") && path.equals("/index/mobilegame/vsersion")) {
                answer = versions();
            } else if (host.equals("api.portal.example") && path.startsWith("/index/download/")) {
                answer = download(path.substring("/index/download/".length()), form);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    public JsonObject gameList() {
        JsonArray type = new JsonArray();
        for (JsonElement element : games) {
            JsonObject game = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : new String[]{"subject", "gameid", "images", "gametypename", "playnum"}) {
                item.add(key, game.get(key));
            }
            type.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("type", type);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        return answer;
    }

    public JsonObject versions() {
        JsonArray list = new JsonArray();
        for (JsonElement element : games) {
            JsonObject game = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("vsubject", game.get("package"));
            for (String key : new String[]{"version_num", "link", "subject", "icon"}) {
                item.add(key, game.get(key));
            }
            list.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("response", list);
        return answer;
    }

    /**
     * list, update and delete of the user's records; an empty token, or a record of another user,
     * is refused with code 0.
     */
    public synchronized JsonObject download(String action, Map<String, String> form) {
        String uid = form.getOrDefault("uid", "");
        if (form.getOrDefault("token", "").isEmpty()) {
            return result(0, "请先登录");
        }
        if (action.equals("list")) {
            JsonArray mine = new JsonArray();
            for (JsonElement record : records) {
                if (record.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                    mine.add(record);
                }
            }
            JsonObject answer = result(1, "ok");
            answer.add("response", mine);
            return answer;
        }
        for (int i = 0; i < records.size(); i++) {
            JsonObject record = records.get(i).getAsJsonObject();
            if (!record.get("id").getAsString().equals(form.get("id"))) {
                continue;
            }
            if (!record.get("uid").getAsString().equals(uid)) {
                break;
            }
            if (action.equals("update")) {
                record.addProperty("status", Integer.parseInt(form.get("status")));
                return result(1, "ok");
            } else if (action.equals("delete")) {
                records.remove(i);
                return result(1, "ok");
            }
        }
        return result(0, "没有这条下载记录");
    }

    public static JsonObject result(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    /**
     * The whole file, or with a Range header (bytes=start-end, end optional and clipped to the
     * file) just that part, answered 206.
     */
    public void sendFile(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.contains("/") ? null : Backend.class.getResourceAsStream("apk/" + name);
        if (in == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] file = read(in);
        int start = 0;
        int end = file.length - 1;
        String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int offset = start; offset <= end; offset += CHUNK) {
                out.write(file, offset, Math.min(CHUNK, end + 1 - offset));
                out.flush();
                Thread.sleep(tickMillis);
            }
        } catch (InterruptedException | IOException e) {
            // the app stopped reading: a pause or a cancel
        }
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * The query's and the form body's params.
     */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }
}
