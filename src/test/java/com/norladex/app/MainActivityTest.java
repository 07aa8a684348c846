/*
 * Starts the app through AppHost against a local HTTPS site from FeedStub, with a posts file the
 * test writes and a session cookie for SiteLinks.HOME, so the feed loads signed in. Tests tap tabs
 * and tools, or call the web view's clients directly. They check what is on screen and the address
 * the web view reports. Feed results reach the screen only through the main thread, so tests that
 * need them wait with AppHost.await.
 */
package com.norladex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.FeedStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The feed page link of the post with id 7 that startSite writes.
     */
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
        // A JSON array holding one post. The tests wait for its author name to show.
        Files.writeString(posts, "[{\"id\": 7, \"kind\": \"post\", \"username\": \"ann\", \"author_name\": \"Ann\","
                + " \"body\": \"Привіт\", \"created_at\": \"2026-12-16T08:00:00Z\", \"media_url\": null}]");
        site = FeedStub.start(posts);
        // loadFeed reads this cookie when the activity starts, so it has to be set before launch.
        CookieManager.getInstance().setCookie(SiteLinks.HOME, "session=1");
    }

    @After
    public void stopSite() {
        site.stop(0);
    }

    @Test
    public void startsOnTheLoadingFeedAboveFiveTabs() throws Exception {
        // The latch keeps the site from answering until after launch. This keeps the first load
        // from finishing during setup, and the panel is still loading when the checks run.
        CountDownLatch reply = new CountDownLatch(1);
        site.removeContext("/index.php");
        site.createContext("/index.php", exchange -> {
            try {
                reply.await();
            } catch (InterruptedException ignored) {
            }
            // A 503 status with length -1 sends no body.
            exchange.sendResponseHeaders(503, -1);
        });
        launch();
        // Releases the handler thread so stopSite is not held up. No check after this idles the
        // main thread.
        reply.countDown();
        ActivityInfo info = app.getPackageManager().getActivityInfo(app.getComponentName(), 0);
        assertEquals(app.getString(R.string.app_name), app.getTitle().toString());
        assertEquals(R.style.Theme_NorlaDex, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.getIconResource());
        // Five children, one per section. tab() relies on each child's index being equal to its
        // Section ordinal.
        assertEquals(5, bar().getChildCount());
        assertTrue(tab(BottomNavigation.Section.FEED).isSelected());
        // Exactly one progress bar on screen shows that the panel is in its loading state.
        assertEquals(1, AppHost.shown(app, ProgressBar.class).size());
        assertFalse(AppHost.find(app, R.string.feed_refresh).isEnabled());
    }

    @Test
    public void tappedTabIsHighlightedWhileComposeKeepsTheAccent() throws Exception {
        launch();
        // The tapped tab gets the accent label and Feed turns muted. Compose keeps the accent
        // colour even though it is not selected.
        tab(BottomNavigation.Section.WALLET).performClick();
        assertTrue(tab(BottomNavigation.Section.WALLET).isSelected());
        assertFalse(tab(BottomNavigation.Section.FEED).isSelected());
        assertFalse(tab(BottomNavigation.Section.COMPOSE).isSelected());
        int accent = app.getColor(R.color.app_accent);
        assertEquals(accent, label(BottomNavigation.Section.WALLET).getCurrentTextColor());
        assertEquals(app.getColor(R.color.app_muted), label(BottomNavigation.Section.FEED).getCurrentTextColor());
        assertEquals(accent, label(BottomNavigation.Section.COMPOSE).getCurrentTextColor());
    }

    @Test
    public void feedLoadsWithTheSiteCookieAndRetriesAfterAnError() throws Exception {
        // "[" is not valid JSON, so the first load is expected to end in feed_unavailable. The
        // file is then rewritten to an empty array, and the retry is expected to show feed_empty.
        Files.writeString(posts, "[");
        launch();
        AppHost.await(() -> AppHost.texts(app).contains(app.getString(R.string.feed_unavailable)));
        Files.writeString(posts, "[]");
        AppHost.tap(app, R.string.try_again);
        AppHost.await(() -> AppHost.texts(app).contains(app.getString(R.string.feed_empty)));
    }

    @Test
    public void signedOutOpensTheSiteFeedPage() throws Exception {
        // Without the cookie, the site is expected to answer 401, and loadFeed then opens the
        // site's feed page. That happens on the main thread after the load, which is why the test
        // waits until a web view is shown.
        CookieManager.getInstance().removeAllCookies(null);
        launch();
        AppHost.await(() -> !AppHost.shown(app, WebView.class).isEmpty());
        assertEquals(SiteLinks.FEED, page());
    }

    @Test
    public void cardsAndTheWebButtonOpenTheirLinks() throws Exception {
        launch();
        // After the card opens POST_URL, tapping Feed starts a new load. The test waits for the
        // post again before it taps the web button.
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
        // showFeed hides the page and starts a fresh load, so the web view is gone and the
        // progress bar is back.
        assertTrue(AppHost.shown(app, WebView.class).isEmpty());
        assertEquals(1, AppHost.shown(app, ProgressBar.class).size());
    }

    @Test
    public void composeOffersAPostOrAWishOnItsTab() throws Exception {
        launch();
        View compose = tab(BottomNavigation.Section.COMPOSE);
        compose.performClick();
        PopupMenu choice = ShadowPopupMenu.getLatestPopupMenu();
        // The popup has to be anchored to the compose tab itself. The test reads that from
        // PopupMenu's private mAnchor field.
        assertEquals(compose, ReflectionHelpers.getField(choice, "mAnchor"));
        assertEquals(app.getString(R.string.compose_post), choice.getMenu().getItem(0).getTitle().toString());
        assertEquals(app.getString(R.string.compose_wish), choice.getMenu().getItem(1).getTitle().toString());
        ((MenuBuilder) choice.getMenu()).performItemAction(choice.getMenu().getItem(1), 0);
        assertEquals(SiteLinks.WISH_COMPOSE, page());
        ((MenuBuilder) choice.getMenu()).performItemAction(choice.getMenu().getItem(0), 0);
        assertEquals(SiteLinks.COMPOSE, page());
    }

    @Test
    public void siteLinksStayInTheAppAndOthersGoToAnOutsideApp() throws Exception {
        // Calls the WebViewClient that MainActivity installed, directly. false leaves a trusted
        // site link to the web view, and true means the app has handled the link itself.
        WebViewClient client = shadowOf(openChat()).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web(), request(SiteLinks.WALLET, true)));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://other.example/a", true)));
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/a", outside.getDataString());

        // With activity checks on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. That sends the mailto link down the toast branch.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(), request("mailto:ann@other.example", true)));
        assertEquals(app.getString(R.string.no_external_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageToolsShareReloadAndGoBackToTheFeed() throws Exception {
        WebView web = openChat();
        // The current history entry has an extra from=chat parameter, which shareableUrl is
        // expected to drop from the shared text.
        shadowOf(web).pushEntryToHistory(SiteLinks.CHAT);
        shadowOf(web).pushEntryToHistory(SiteLinks.HOME + "index.php?p=wish&id=9&from=chat");
        AppHost.tap(app, R.string.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SiteLinks.HOME + "index.php?p=wish&id=9", send.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.tap(app, R.string.reload);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The first back returns to the chat entry. The second finds nothing earlier, so it brings
        // the feed back the way a Feed tap does.
        AppHost.tap(app, R.string.back);
        assertEquals(SiteLinks.CHAT, page());
        AppHost.tap(app, R.string.back);
        assertTrue(tab(BottomNavigation.Section.FEED).isSelected());
        assertTrue(AppHost.shown(app, WebView.class).isEmpty());
        assertEquals(1, AppHost.shown(app, ProgressBar.class).size());
    }

    @Test
    public void mainFrameErrorShowsOfflineUntilReload() throws Exception {
        WebView web = openChat();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A failed sub-resource leaves the page on screen, and a main-frame failure swaps in the
        // offline panel. A null error is passed because the client never reads it.
        client.onReceivedError(web, request(SiteLinks.HOME + "logo.png", false), null);
        assertFalse(AppHost.texts(app).contains(app.getString(R.string.offline_title)));
        client.onReceivedError(web, request(SiteLinks.CHAT, true), null);
        assertTrue(AppHost.texts(app).contains(app.getString(R.string.offline_title)));
        assertTrue(AppHost.texts(app).contains(app.getString(R.string.offline_text)));
        assertTrue(AppHost.shown(app, WebView.class).isEmpty());

        // find picks the last matching button in drawing order, which is the one on the offline
        // panel. The header's button runs the same reload.
        AppHost.tap(app, R.string.reload);
        assertEquals(SiteLinks.CHAT, page());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(AppHost.texts(app).contains(app.getString(R.string.offline_title)));
    }

    @Test
    public void fileChooserHandsThePickBackOrNullWithoutAPicker() throws Exception {
        WebView web = openChat();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> picks = new ArrayList<>();
        // Has to run before the result arrives, because parseResult goes through the web view
        // provider this installs.
        standInForTheEngine();
        assertTrue(chrome.onShowFileChooser(web, picks::add, new Params()));
        // The picker is the intent from Params.createIntent. receiveResult sends the OK result and
        // the file URI back through onActivityResult to the page's callback.
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://files/1")}, picks.get(0));

        // Now no activity resolves the picker, so the callback gets null right away, and the
        // no-picker toast is shown.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(chrome.onShowFileChooser(web, picks::add, new Params()));
        assertEquals(2, picks.size());
        assertNull(picks.get(1));
        assertEquals(app.getString(R.string.no_file_picker), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheTabAndTheRestorablePage() throws Exception {
        // The draft parameter is expected to be dropped by restorableUrl when the page comes back.
        openChat().loadUrl(SiteLinks.HOME + "index.php?p=chat&u=ann&draft=1");
        // recreate builds a new activity instance, so app has to be fetched again before the
        // checks.
        controller.recreate();
        app = controller.get();
        assertTrue(tab(BottomNavigation.Section.CHAT).isSelected());
        assertEquals(SiteLinks.HOME + "index.php?p=chat&u=ann", page());
    }

    private void launch() throws Exception {
        controller = AppHost.launch();
        app = controller.get();
    }

    private WebView openChat() throws Exception {
        launch();
        tab(BottomNavigation.Section.CHAT).performClick();
        return web();
    }

    private BottomNavigation bar() {
        return AppHost.shown(app, BottomNavigation.class).get(0);
    }

    private View tab(BottomNavigation.Section section) {
        // The bar's children are expected to be in Section order.
        return bar().getChildAt(section.ordinal());
    }

    private WebView web() {
        return AppHost.shown(app, WebView.class).get(0);
    }

    private TextView label(BottomNavigation.Section section) {
        // Takes the tab's second child as its label.
        return (TextView) ((ViewGroup) tab(section)).getChildAt(1);
    }

    private String page() {
        return web().getUrl();
    }

    /** What the web view hands its client for a load. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the address and the main-frame flag change between calls. Every other answer is
        // fixed.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Robolectric has no WebView engine, so FileChooserParams.parseResult would find no provider:
     * this plain stand-in for the engine hands back the picked file of an OK result, else null.
     */
    private static void standInForTheEngine() {
        // The inner proxy answers every Statics call with the picked file for RESULT_OK, and with
        // null otherwise. The outer provider returns it from getStatics and null for every other
        // method.
        ClassLoader loader = MainActivityTest.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                loader, new Class<?>[] {WebViewFactoryProvider.class},
                (proxy, method, args) -> "getStatics".equals(method.getName()) ? statics : null));
    }

    /** What a page's file input hands over: any file. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * Opens a single file of any type. createIntent gives the ACTION_GET_CONTENT intent that
         * the test expects to be started.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
