/*
 * Fetches the mobile feed over HTTPS and turns the JSON reply into a list of immutable Post
 * values, failing with an exception on anything unexpected. load sends a single GET with an
 * optional cookie, maps a 401 to AuthenticationRequired, and rejects other non-200, non-JSON or
 * oversized replies. readBody then streams the body under a byte cap and an overall deadline.
 * parse checks the version, the post count and every field, and itemUrl accepts only links on the
 * SiteLinks host that point at the matching post or wish. Caches are disabled, and each call is a
 * blocking network round trip.
 */
package com.norladex.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedApi {
    static final String ENDPOINT = SiteLinks.HOME + "index.php?p=mobile-feed";
    /**
     * Applies separately to connecting and to each blocking read. The whole body-reading loop is
     * limited by DEADLINE_NANOS instead.
     */
    private static final int TIMEOUT_MS = 8_000;
    /**
     * 512 KiB, that is 524,288 bytes. It is checked against the declared Content-Length and again
     * while the body is read.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    private static final int MAX_POSTS = 15;
    /**
     * Sixteen seconds, measured with nanoTime from before the connection is opened. Time spent on
     * connection setup therefore reduces the time left for reading.
     */
    private static final long DEADLINE_NANOS = TimeUnit.SECONDS.toNanos(16);

    static final class Post {
        final String author;
        final String body;
        final String createdAt;
        final boolean wish;
        final boolean media;
        final String url;

        Post(String author, String body, String createdAt, boolean wish, boolean media, String url) {
            this.author = author;
            this.body = body;
            this.createdAt = createdAt;
            this.wish = wish;
            this.media = media;
            this.url = url;
        }
    }

    /**
     * Thrown for HTTP 401 only. Because it is an IOException it fits load's signature, yet callers
     * can still tell it apart by catching this type.
     */
    static final class AuthenticationRequired extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private FeedApi() {}

    static List<Post> load(String cookie) throws IOException, JSONException {
        long deadline = System.nanoTime() + DEADLINE_NANOS;
        // The cast relies on ENDPOINT using https, which holds because it is built from
        // SiteLinks.HOME.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-200 check below and
            // becomes an IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }

            int status = connection.getResponseCode();
            // Checked before the content checks, so a 401 is reported as AuthenticationRequired
            // whatever its body or content type.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new AuthenticationRequired();
            }
            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, so "application/json;
            // charset=utf-8" passes. getContentLength returns -1 when the length is unknown, so a
            // missing length passes here and the streaming cap in readBody applies instead.
            if (status != HttpURLConnection.HTTP_OK || contentType == null
                    || !"application/json".equalsIgnoreCase(contentType.split(";", 2)[0].trim())
                    || connection.getContentLength() > MAX_RESPONSE_BYTES) {
                throw new IOException("Unexpected feed response");
            }
            try (InputStream input = connection.getInputStream()) {
                return parse(readBody(input, deadline));
            }
        } finally {
            // Runs on every path, including the thrown exceptions.
            connection.disconnect();
        }
    }

    private static String readBody(InputStream input, long deadline) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        // The interrupt flag and the deadline are checked only between reads, so a single read can
        // still block for up to TIMEOUT_MS after the deadline. Leaving the loop without reaching
        // end of stream leads to the exception at the end.
        while (!Thread.currentThread().isInterrupted() && System.nanoTime() < deadline) {
            int read = input.read(buffer);
            if (read == -1) {
                // The body is decoded as UTF-8 regardless of any charset parameter in
                // Content-Type.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
            // Checked before writing, so the buffer never grows past MAX_RESPONSE_BYTES. A body of
            // exactly 524,288 bytes is accepted; one more byte fails.
            if (output.size() + read > MAX_RESPONSE_BYTES) {
                throw new IOException("Feed response is too large");
            }
            output.write(buffer, 0, read);
        }
        throw new IOException("Feed response could not be read");
    }

    private static List<Post> parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // The version must be the Integer 1 as parsed by org.json. A missing version, the string
        // "1" or the number 1.0 is rejected.
        if (!Integer.valueOf(1).equals(root.opt("version"))) {
            throw new JSONException("Unsupported feed response");
        }
        JSONArray rawPosts = root.getJSONArray("posts");
        // A reply with more than 15 posts fails as a whole; it is not cut down to 15.
        if (rawPosts.length() > MAX_POSTS) {
            throw new JSONException("Feed response has too many posts");
        }
        List<Post> posts = new ArrayList<>(rawPosts.length());
        for (int index = 0; index < rawPosts.length(); index++) {
            JSONObject item = rawPosts.getJSONObject(index);
            Object rawId = item.get("id");
            // Only whole numbers parsed as Integer or Long pass, so a fractional or string id
            // fails. Ids below 1 are rejected next.
            if (!(rawId instanceof Integer) && !(rawId instanceof Long)) {
                throw new JSONException("Invalid post ID");
            }
            long id = ((Number) rawId).longValue();
            if (id < 1) {
                throw new JSONException("Invalid post ID");
            }
            // kind is limited to 8 characters but not to a fixed set here. itemUrl is where only
            // "post" and "wish" can lead to an accepted link.
            String kind = string(item, "kind", 8);
            String url = string(item, "url", 2_048);
            url = itemUrl(url, id, kind);
            // An explicit JSON null means the post has no media. A missing key makes get throw, so
            // the field must always be present.
            String mediaUrl = item.get("media_url") == JSONObject.NULL
                    ? null
                    : string(item, "media_url", 2_048);
            // The username is checked for type and length, but its value is not kept in the Post.
            string(item, "username", 128);
            // Fields are checked in argument order, so the first invalid one is the field named in
            // the exception message.
            posts.add(new Post(
                    string(item, "author_name", 512),
                    string(item, "body", 16_384),
                    string(item, "created_at", 64),
                    "wish".equals(kind),
                    hasMedia(mediaUrl),
                    url));
        }
        return posts;
    }

    /**
     * The key must exist and hold a JSON string of at most maxLength characters. Numbers, nulls
     * and booleans are rejected, not converted.
     */
    private static String string(JSONObject item, String field, int maxLength) throws JSONException {
        Object value = item.get(field);
        if (!(value instanceof String) || ((String) value).length() > maxLength) {
            throw new JSONException("Invalid feed field: " + field);
        }
        return (String) value;
    }

    /**
     * Accepts two link shapes. For id 42 these are a wish as index.php?p=wish&id=42 with no
     * fragment, or a post or wish as index.php?p=feed#post-42. Query and fragment are compared as
     * encoded text, so extra or reordered parameters fail. The input string is returned unchanged.
     */
    private static String itemUrl(String value, long id, String kind) throws JSONException {
        Uri uri = Uri.parse(value);
        if (!SiteLinks.isTrusted(uri) || !"/index.php".equals(uri.getEncodedPath())) {
            throw new JSONException("Invalid feed item link");
        }
        String expectedId = Long.toString(id);
        boolean wish = "wish".equals(kind)
                && ("p=wish&id=" + expectedId).equals(uri.getEncodedQuery())
                && uri.getEncodedFragment() == null;
        boolean post = ("post".equals(kind) || "wish".equals(kind))
                && "p=feed".equals(uri.getEncodedQuery())
                && ("post-" + expectedId).equals(uri.getEncodedFragment());
        if (!wish && !post) {
            throw new JSONException("Invalid feed item link");
        }
        return value;
    }

    private static boolean hasMedia(String mediaUrl) {
        // A media URL made only of whitespace counts as no media.
        return mediaUrl != null && !mediaUrl.trim().isEmpty();
    }
}
