package com.norladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import site.FeedStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String POST_URL = SiteLinks.FEED + "#post-7";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private Path posts;
    private HttpsServer site;
    private ActivityController<? extends Activity> controller;
    private Activity app;

    @Before
    public void startSite() throws Exception {
        posts = folder.newFile("posts.json").toPath();
        Files.writeString(posts, "[{\"id\": 7, \"kind\": \"post\", \"username\": \"ann\", \"author_name\": \"Ann\","
                + " \"body\": \"Привіт\", \"created_at\": \"2026-12-16T08:00:00Z\", \"media_url\": null}]");
        site = FeedStub.start(posts);
        CookieManager.getInstance().setCookie(SiteLinks.HOME, "session=1");
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void startsOnTheLoadingFeedAboveFiveTabs() throws Exception {
        CountDownLatch reply = new CountDownLatch(1);
        site.removeContext("/index.php");
        site.createContext("/index.php", exchange -> {
            try {
                reply.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(503, -1);
        });
        launch();
        reply.countDown();
        ActivityInfo info = app.getPackageManager().getActivityInfo(app.getComponentName(), 0);
        assertEquals(app.getString(R.string.app_name), app.getTitle().toString());
        assertEquals(R.style.Theme_NorlaDex, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.getIconResource());
        assertEquals(5, bar().getChildCount());
        assertTrue(tab(BottomNavigation.Section.FEED).isSelected());
        assertEquals(1, AppHost.shown(app, ProgressBar.class).size());
        assertFalse(AppHost.find(app, R.string.feed_refresh).isEnabled());
    }

    @Test
    public void tappedTabIsHighlighted() throws Exception {
        launch();
        tab(BottomNavigation.Section.WALLET).performClick();
        assertTrue(tab(BottomNavigation.Section.WALLET).isSelected());
        assertFalse(tab(BottomNavigation.Section.FEED).isSelected());
    }

    @Test
    public void feedLoadsWithTheSiteCookieAndRetriesAfterAnError() throws Exception {
        Files.writeString(posts, "[");
        launch();
        AppHost.await(() -> AppHost.texts(app).contains(app.getString(R.string.feed_unavailable)));
        Files.writeString(posts, "[]");
        AppHost.tap(app, R.string.try_again);
        AppHost.await(() -> AppHost.texts(app).contains(app.getString(R.string.feed_empty)));
    }

    @Test
    public void signedOutOpensTheSiteFeedPage() throws Exception {
        CookieManager.getInstance().removeAllCookies(null);
        launch();
        AppHost.await(() -> !AppHost.shown(app, WebView.class).isEmpty());
        assertEquals(SiteLinks.FEED, page());
    }

    @Test
    public void cardsAndTheWebButtonOpenTheirLinks() throws Exception {
        launch();
        AppHost.await(() -> AppHost.texts(app).contains("Ann"));
        AppHost.tap(app, R.string.feed_open_post);
        assertEquals(POST_URL, page());
        tab(BottomNavigation.Section.FEED).performClick();
        AppHost.await(() -> AppHost.texts(app).contains("Ann"));
        AppHost.tap(app, R.string.feed_web_short);
        assertEquals(SiteLinks.FEED, page());
    }

    @Test
    public void siteTabsLoadTheirPagesAndFeedReloadsThePanel() throws Exception {
        launch();
        tab(BottomNavigation.Section.CHAT).performClick();
        assertEquals(SiteLinks.CHAT, page());
        tab(BottomNavigation.Section.WALLET).performClick();
        assertEquals(SiteLinks.WALLET, page());
        tab(BottomNavigation.Section.SETTINGS).performClick();
        assertEquals(SiteLinks.SETTINGS, page());
        tab(BottomNavigation.Section.FEED).performClick();
        assertTrue(AppHost.shown(app, WebView.class).isEmpty());
        assertEquals(1, AppHost.shown(app, ProgressBar.class).size());
    }

    @Test
    public void composeOffersAPostOrAWishOnItsTab() throws Exception {
        launch();
        View compose = tab(BottomNavigation.Section.COMPOSE);
        compose.performClick();
        PopupMenu choice = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(compose, ReflectionHelpers.getField(choice, "mAnchor"));
        assertEquals(app.getString(R.string.compose_post), choice.getMenu().getItem(0).getTitle().toString());
        assertEquals(app.getString(R.string.compose_wish), choice.getMenu().getItem(1).getTitle().toString());
        ((MenuBuilder) choice.getMenu()).performItemAction(choice.getMenu().getItem(1), 0);
        assertEquals(SiteLinks.WISH_COMPOSE, page());
        ((MenuBuilder) choice.getMenu()).performItemAction(choice.getMenu().getItem(0), 0);
        assertEquals(SiteLinks.COMPOSE, page());
    }

    private void launch() throws Exception {
        controller = AppHost.launch();
        app = controller.get();
    }

    private BottomNavigation bar() {
        return AppHost.shown(app, BottomNavigation.class).get(0);
    }

    private View tab(BottomNavigation.Section section) {
        return bar().getChildAt(section.ordinal());
    }

    private String page() {
        return AppHost.shown(app, WebView.class).get(0).getUrl();
    }
}
