/*
 * Tests FeedPanel inside a plain Activity. The callbacks count retries and record what was opened:
 * "web" for the whole feed page, or the link itself for a card. The screen is read back through
 * AppHost in drawing order, so the index checks depend on the order of the lines inside each card.
 */
package com.norladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedPanelTest {
    private final List<String> opened = new ArrayList<>();
    private int retries;
    private Activity screen;
    private FeedPanel panel;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor takes, in order: retry, open the site's feed page, and open a single
        // link. MainActivity passes its callbacks in the same order.
        panel = new FeedPanel(screen, () -> retries++, () -> opened.add("web"), opened::add);
        screen.setContentView(panel);
    }

    @Test
    public void postsBecomeCardsWhoseButtonsOpenTheirLinks() {
        panel.showPosts(List.of(
                new FeedApi.Post("", "Текст бажання", "вчора", true, true, SiteLinks.HOME + "index.php?p=wish&id=2"),
                new FeedApi.Post("Ann", "", "2026-12-16T08:00:00Z", false, false, SiteLinks.FEED + "#post-1")));
        // The first card has an empty author. It is expected to show the feed_author text,
        // followed by its kind, body and media lines.
        List<String> texts = AppHost.texts(screen);
        int wish = texts.indexOf(screen.getString(R.string.feed_author));
        assertEquals(screen.getString(R.string.feed_kind_wish), texts.get(wish + 1));
        assertEquals("Текст бажання", texts.get(wish + 2));
        assertEquals(screen.getString(R.string.feed_media), texts.get(wish + 3));
        int post = texts.indexOf("Ann");
        // The second card's second line is expected to join the kind and the time with " · ". Its
        // action button reads feed_open_post, not the wish wording.
        assertTrue(texts.get(post + 1).startsWith(screen.getString(R.string.feed_kind_post) + " · "));
        assertEquals(screen.getString(R.string.feed_open_post), texts.get(post + 2));
        // Only the card whose media flag is true shows the media label.
        assertEquals(1, texts.stream().filter(screen.getString(R.string.feed_media)::equals).count());

        AppHost.tap(screen, R.string.feed_open_wish);
        AppHost.tap(screen, R.string.feed_web_short);
        assertEquals(List.of(SiteLinks.HOME + "index.php?p=wish&id=2", "web"), opened);
    }

    @Test
    public void theErrorAfterLoadingEnablesRefreshAgain() {
        // Refresh is off while loading and comes back after an error. A tap on it must call the
        // retry callback exactly once.
        panel.showLoading();
        assertFalse(AppHost.find(screen, R.string.feed_refresh).isEnabled());
        panel.showError();
        assertTrue(AppHost.find(screen, R.string.feed_refresh).isEnabled());
        AppHost.tap(screen, R.string.feed_refresh);
        assertEquals(1, retries);
    }
}
