/*
 * Stand-in for the site's feed endpoint, https://site.example/index.php?p=mobile-feed, served on
 * this machine (127.0.0.1:443). The JVM reaches it as site.example through the settings in
 * pom.xml: stubs/hosts as jdk.net.hosts.file, and the build's self-signed certificate for
 * site.example as javax.net.ssl.keyStore and trustStore. A request without a cookie gets 401, as
 * the site answers when signed out; any other gets version 1 with the newest 15 posts of the posts
 * file, each post's url built from its id and kind.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedStub {
    private static final int NEWEST = 15;

    private FeedStub() {}

    /** Serves the posts file until the returned server is stopped. */
    public static HttpsServer start(Path posts) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/index.php", exchange -> answer(exchange, posts));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path posts) throws IOException {
        if (!"p=mobile-feed".equals(exchange.getRequestURI().getRawQuery())) {
            send(exchange, 404, "text/plain", "Not found");
        } else if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
            send(exchange, 401, "text/plain", "Sign in");
        } else {
            try {
                send(exchange, 200, "application/json; charset=utf-8", feed(posts));
            } catch (JSONException malformed) {
                send(exchange, 500, "text/plain", malformed.getMessage());
            }
        }
    }

    private static String feed(Path posts) throws IOException, JSONException {
        JSONArray all = new JSONArray(Files.readString(posts));
        List<JSONObject> sorted = new ArrayList<>();
        for (int index = 0; index < all.length(); index++) {
            sorted.add(all.getJSONObject(index));
        }
        sorted.sort(Comparator.comparing((JSONObject post) -> Instant.parse(post.optString("created_at"))).reversed());
        JSONArray newest = new JSONArray();
        for (JSONObject post : sorted.subList(0, Math.min(NEWEST, sorted.size()))) {
            long id = post.getLong("id");
            post.put("url", "wish".equals(post.getString("kind"))
                    ? "https://site.example/index.php?p=wish&id=" + id
                    : "https://site.example/index.php?p=feed#post-" + id);
            newest.put(post);
        }
        return new JSONObject().put("version", 1).put("posts", newest).toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
