// Stand-in for Spotify's Web API server, which can't be reached here: a small HTTP server on
// 127.0.0.1 that answers the wrapper's track search by matching the query's words against the
// catalog in catalog.json beside this file, its album lookup by id from the same catalog, and the
// catalog's image URLs with a plain placeholder image. Requests without a bearer token get 401.
package spotifyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class SpotifyServer {

    private final HttpServer server;
    private final JsonObject catalog;

    public SpotifyServer() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                SpotifyServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The Web API endpoint to point the wrapper at.
     */
    public String getEndpoint() {
        return getBaseUrl() + "/v1";
    }

    public void stop() {
        server.stop(0);
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                String[] parts = path.split("/");
                int width = Integer.parseInt(parts[parts.length - 1].replace(".png", ""));
                respond(exchange, 200, "image/png", placeholderImage(width));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer value passes this check, whereas Spotify's API also validates
            // the token and answers 401 for an expired or invalid one.
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
                respondJson(exchange, 401, error(401, "No token provided"));
            } else if (path.equals("/v1/search")) {
                respondJson(exchange, 200, search(query(exchange)));
            } else if (path.startsWith("/v1/albums/")) {
                JsonObject album = album(path.substring("/v1/albums/".length()));
                // Every unknown id gets 404 here, whereas Spotify answers a malformed album id
                // with 400.
                respondJson(exchange, album != null ? 200 : 404, album != null ? album : error(404, "non existing id"));
            } else {
                respondJson(exchange, 404, error(404, "Service not found"));
            }
        } catch (RuntimeException e) {
            respondJson(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private JsonObject search(Map<String, String> query) {
        // Query words are matched literally against the track and artist names, so a field filter
        // such as artist:, which Spotify's search understands, is split into plain words here.
        List<String> words = words(query.getOrDefault("q", ""));
        // The offset parameter is ignored, so every search starts at the first match, and limit
        // has no upper bound, whereas Spotify pages by offset and caps limit at 50.
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        JsonArray items = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("tracks")) {
            JsonObject track = element.getAsJsonObject();
            StringBuilder text = new StringBuilder(track.get("name").getAsString());
            for (JsonElement artist : track.getAsJsonArray("artists")) {
                text.append(' ').append(artist.getAsJsonObject().get("name").getAsString());
            }
            if (!words.isEmpty() && words(text.toString()).containsAll(words) && items.size() < limit) {
                items.add(track(track));
            }
        }
        JsonObject tracks = new JsonObject();
        tracks.add("items", items);
        tracks.addProperty("limit", limit);
        // total counts only the items returned after the limit is applied, whereas Spotify's
        // paging object reports the number of all matches.
        tracks.addProperty("total", items.size());
        JsonObject result = new JsonObject();
        result.add("tracks", tracks);
        return result;
    }

    private JsonObject track(JsonObject catalogTrack) {
        JsonObject track = catalogTrack.deepCopy();
        track.add("album", album(catalogTrack.get("album").getAsString()));
        if (!catalogTrack.get("preview_url").isJsonNull()) {
            track.addProperty("preview_url", getBaseUrl() + catalogTrack.get("preview_url").getAsString());
        }
        JsonObject externalUrls = new JsonObject();
        externalUrls.addProperty("spotify", "https://open.spotify.com/track/" + catalogTrack.get("id").getAsString());
        track.add("external_urls", externalUrls);
        return track;
    }

    private JsonObject album(String id) {
        for (JsonElement element : catalog.getAsJsonArray("albums")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonObject album = element.getAsJsonObject().deepCopy();
                for (JsonElement image : album.getAsJsonArray("images")) {
                    JsonObject imageObject = image.getAsJsonObject();
                    imageObject.addProperty("url", getBaseUrl() + imageObject.get("url").getAsString());
                }
                return album;
            }
        }
        return null;
    }

    private static List<String> words(String text) {
        String cleaned = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return cleaned.isEmpty() ? Arrays.asList() : Arrays.asList(cleaned.split(" "));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    private static byte[] placeholderImage(int width) throws IOException {
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x9E, 0x9E, 0x9E));
        graphics.fillRect(0, 0, width, width);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void respondJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        respond(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
