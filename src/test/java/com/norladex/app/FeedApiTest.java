/*
 * Checks FeedApi.load against a local HTTPS server started by FeedStub. Each case swaps the
 * server's /index.php handler to set the status, content type, body and whether a length is
 * declared. post and feed build a version-1 feed that passes every check. Most tests change one
 * field and expect a JSONException. Bad statuses, types and sizes are expected as IOException, and
 * a 401 as AuthenticationRequired. assertRejected compares the exact exception class, so a
 * subclass thrown by the loader would fail the test.
 */
package com.norladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.FeedStub;

@RunWith(RobolectricTestRunner.class)
public class FeedApiTest {
    /**
     * The largest body the tests expect to be accepted: 512 * 1024 = 524288 bytes. One byte more
     * is rejected.
     */
    private static final int CAP = 512 * 1024;
    private HttpsServer site;

    @Before
    public void startSite() throws Exception {
        // Every test gets a fresh server. stopSite calls stop(0), which closes it without waiting
        // for open exchanges.
        site = FeedStub.start(Paths.get("stubs", "posts.json"));
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void unauthorizedWinsWhateverTheBody() throws Exception {
        // The body is a valid one-post feed, so the only thing that can cause the throw is the 401
        // status.
        answer(401, "application/json", feed(post(1, "post")).getBytes(StandardCharsets.UTF_8), false);
        assertThrows(FeedApi.AuthenticationRequired.class, () -> FeedApi.load("session=1"));
    }

    @Test
    public void rejectsUnexpectedReplies() throws Exception {
        byte[] fine = feed(post(1, "post")).getBytes(StandardCharsets.UTF_8);
        // The same valid body is expected to be refused with a 500 status and again with a
        // text/html type.
        answer(500, "application/json", fine, false);
        assertRejected(IOException.class);
        answer(200, "text/html", fine, false);
        assertRejected(IOException.class);
        // Expects the media type to be matched regardless of case, with parameters after the
        // semicolon ignored.
        answer(200, "Application/JSON; charset=utf-8", fine, false);
        assertEquals(1, FeedApi.load("session=1").size());

        // Pads the valid JSON with spaces up to exactly CAP bytes. Trailing whitespace still
        // parses, so the one post must load even when no length is declared.
        byte[] full = Arrays.copyOf(fine, CAP);
        Arrays.fill(full, fine.length, CAP, (byte) ' ');
        answer(200, "application/json", full, true);
        assertEquals(1, FeedApi.load("session=1").size());
        // CAP + 1 bytes, sent once with a declared length and once streamed. The two cases are
        // expected to fail with different messages.
        byte[] over = Arrays.copyOf(full, CAP + 1);
        over[CAP] = ' ';
        answer(200, "application/json", over, false);
        assertEquals("Unexpected feed response", assertThrows(IOException.class, () -> FeedApi.load("s=1")).getMessage());
        answer(200, "application/json", over, true);
        assertEquals("Feed response is too large", assertThrows(IOException.class, () -> FeedApi.load("s=1")).getMessage());
    }

    @Test
    public void rejectsAFeedOfAnotherVersionOrSize() throws Exception {
        // The version has to be the number 1. Both the string "1" and the number 2 are refused.
        for (Object version : new Object[] {"1", 2}) {
            serve(new JSONObject().put("version", version).put("posts", new JSONArray()).toString());
            assertRejected(JSONException.class);
        }
        // Builds 16 posts with ids 1 to 16. A feed of the first 15 loads and a feed of all 16 is
        // refused, which puts the limit at 15 posts.
        JSONObject[] posts = new JSONObject[16];
        for (int index = 0; index < posts.length; index++) {
            posts[index] = post(index + 1, "post");
        }
        serve(feed(Arrays.copyOf(posts, 15)));
        assertEquals(15, FeedApi.load("session=1").size());
        serve(feed(posts));
        assertRejected(JSONException.class);
    }

    @Test
    public void checksEveryFieldOfAPost() throws Exception {
        // Ids of 0, 1.5 and "1" are each refused, so an id is expected to be a positive whole JSON
        // number.
        assertPostRejected(post(0, "post"));
        for (Object id : new Object[] {1.5, "1"}) {
            assertPostRejected(post(1, "post").put("id", id));
        }
        assertPostRejected(post(1, "post").put("author_name", 5));
        // A body one character past 16384 is refused. Only the case over the limit is tested.
        assertPostRejected(post(1, "post").put("body", "x".repeat(16_385)));
        // A null username is refused. A missing media_url key is also refused, even though a null
        // value for it is accepted.
        assertPostRejected(post(1, "post").put("username", JSONObject.NULL));
        JSONObject noMedia = post(1, "post");
        noMedia.remove("media_url");
        assertPostRejected(noMedia);

        // Both a null and a blank media_url are expected to count as no media. An empty
        // author_name is kept as "". The third post's url is the wish form that post builds for id
        // 3.
        serve(feed(post(1, "post").put("media_url", JSONObject.NULL),
                post(2, "post").put("media_url", " "),
                post(3, "wish").put("media_url", "https://site.example/m.jpg").put("author_name", "")));
        List<FeedApi.Post> loaded = FeedApi.load("session=1");
        assertFalse(loaded.get(0).media);
        assertFalse(loaded.get(1).wish || loaded.get(1).media);
        assertTrue(loaded.get(2).wish && loaded.get(2).media);
        assertEquals("", loaded.get(2).author);
        assertEquals(SiteLinks.HOME + "index.php?p=wish&id=3", loaded.get(2).url);
    }

    @Test
    public void acceptsOnlyTheLinkOfThePostItself() throws Exception {
        // A wish may also carry the feed link of its own post. The list that follows varies one
        // part of that link at a time: the host, the path, the post number, an extra query
        // parameter, and a wish link with a fragment added.
        serve(feed(post(4, "wish").put("url", SiteLinks.FEED + "#post-4")));
        assertEquals(SiteLinks.FEED + "#post-4", FeedApi.load("session=1").get(0).url);
        for (String url : new String[] {
                "https://other.example/index.php?p=feed#post-4",
                "https://site.example/?p=feed#post-4",
                "https://site.example/index.php?p=feed#post-5",
                "https://site.example/index.php?p=feed&x=1#post-4",
                "https://site.example/index.php?p=wish&id=4#post-4"}) {
            assertPostRejected(post(4, "wish").put("url", url));
        }
        // A plain post carrying the wish link is refused. An unknown kind is refused even when its
        // link is a valid feed link.
        assertPostRejected(post(4, "post").put("url", SiteLinks.HOME + "index.php?p=wish&id=4"));
        assertPostRejected(post(4, "story").put("url", SiteLinks.FEED + "#post-4"));
    }

    /**
     * The kind decides the link form: "wish" gets HOME + index.php?p=wish&id=<id>, and any other
     * kind gets FEED + #post-<id>.
     */
    private static JSONObject post(long id, String kind) throws JSONException {
        return new JSONObject().put("id", id).put("kind", kind).put("username", "ann")
                .put("author_name", "Ann").put("body", "Привіт").put("created_at", "2026-12-16T08:00:00Z")
                .put("media_url", JSONObject.NULL)
                .put("url", "wish".equals(kind)
                        ? SiteLinks.HOME + "index.php?p=wish&id=" + id
                        : SiteLinks.FEED + "#post-" + id);
    }

    private static String feed(JSONObject... posts) throws JSONException {
        return new JSONObject().put("version", 1).put("posts", new JSONArray(Arrays.asList(posts))).toString();
    }

    private void serve(String json) {
        answer(200, "application/json", json.getBytes(StandardCharsets.UTF_8), false);
    }

    /** Replaces the stand-in's answer; a streamed body declares no length. */
    private void answer(int status, String type, byte[] body, boolean streamed) {
        // HttpServer.createContext throws if the path is already registered, so the old handler is
        // removed first.
        site.removeContext("/index.php");
        site.createContext("/index.php", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes the server send the body chunked, with no Content-Length.
            // body.length declares the exact size.
            exchange.sendResponseHeaders(status, streamed ? 0 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    private void assertPostRejected(JSONObject post) throws JSONException {
        serve(feed(post));
        assertRejected(JSONException.class);
    }

    private static void assertRejected(Class<? extends Exception> failure) {
        // Catches any exception and then compares its class exactly, so an IOException subclass or
        // a wrapped error fails the check.
        Exception thrown = assertThrows(Exception.class, () -> FeedApi.load("session=1"));
        assertEquals(failure, thrown.getClass());
    }
}
