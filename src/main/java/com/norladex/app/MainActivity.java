/*
 * The launcher activity. It stacks a content area above the BottomNavigation bar and shows in it
 * either the native FeedPanel or the page view: a header with back, reload and share above one
 * WebView for the site's pages. The feed is fetched with FeedApi.load on a background thread,
 * with the web view's cookie for the site, and the result is handed to the panel on the main
 * thread; a 401 opens the site's feed page instead, where the site asks for sign-in. Links that
 * SiteLinks.isTrusted accepts stay in the web view, others go to outside apps. The selected tab
 * and the page's address are kept across re-creation and restored through SiteLinks.restorableUrl.
 */
package com.norladex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class MainActivity extends Activity {
    private static final String STATE_SECTION = "section";
    private static final String STATE_URL = "url";
    private static final int PICK_FILE = 1;

    /** A single thread, so feed loads finish in the order in which they were started. */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private BottomNavigation navigation;
    private BottomNavigation.Section section = BottomNavigation.Section.FEED;
    private FeedPanel feed;
    private LinearLayout page;
    private WebView web;
    private LinearLayout offline;
    /** The page's callback while the file picker is open; it must be answered exactly once. */
    private ValueCallback<Uri[]> upload;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        feed = new FeedPanel(this, this::loadFeed, () -> openPage(SiteLinks.FEED), this::openPage);

        LinearLayout tools = new LinearLayout(this);
        tools.setBackgroundColor(getColor(R.color.app_surface));
        tools.addView(tool(R.string.back, R.drawable.ic_back, this::back));
        tools.addView(tool(R.string.reload, R.drawable.ic_reload, this::reload));
        tools.addView(tool(R.string.share, R.drawable.ic_share, this::share));

        web = new WebView(this);
        // The site's pages need scripts and local storage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new FileChooser());

        // Stands in the web view's place after a main-frame load error, until reload.
        offline = new LinearLayout(this);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setPadding(dp(24), dp(24), dp(24), dp(24));
        offline.setVisibility(View.GONE);
        TextView title = label(R.string.offline_title, 20, R.color.app_text);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        offline.addView(title);
        offline.addView(label(R.string.offline_text, 16, R.color.app_muted));
        offline.addView(tool(R.string.reload, R.drawable.ic_reload, this::reload), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(this);
        frame.addView(web);
        frame.addView(offline);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setVisibility(View.GONE);
        page.addView(tools);
        page.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        FrameLayout content = new FrameLayout(this);
        content.addView(feed);
        content.addView(page);
        navigation = new BottomNavigation(this, this::onSection);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(navigation);
        setContentView(root);

        String url = null;
        if (state != null) {
            section = BottomNavigation.Section.valueOf(state.getString(STATE_SECTION));
            url = state.getString(STATE_URL);
        }
        navigation.select(section);
        if (url == null) {
            showFeed();
        } else {
            openPage(SiteLinks.restorableUrl(url));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString(STATE_SECTION, section.name());
        // The address is kept only while a page is on screen; without it the feed comes back.
        if (page.getVisibility() == View.VISIBLE) {
            state.putString(STATE_URL, web.getUrl());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE && upload != null) {
            upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            upload = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running load; FeedApi checks the flag between reads.
        loader.shutdownNow();
        super.onDestroy();
    }

    /** The bar leaves the highlight to its caller, so every tap selects the tapped tab here. */
    private void onSection(BottomNavigation.Section tapped, View tab) {
        section = tapped;
        navigation.select(tapped);
        switch (tapped) {
            case FEED:
                showFeed();
                break;
            case CHAT:
                openPage(SiteLinks.CHAT);
                break;
            case COMPOSE:
                compose(tab);
                break;
            case WALLET:
                openPage(SiteLinks.WALLET);
                break;
            case SETTINGS:
                openPage(SiteLinks.SETTINGS);
                break;
        }
    }

    private void compose(View anchor) {
        PopupMenu choice = new PopupMenu(this, anchor);
        choice.getMenu().add(R.string.compose_post).setOnMenuItemClickListener(item -> {
            openPage(SiteLinks.COMPOSE);
            return true;
        });
        choice.getMenu().add(R.string.compose_wish).setOnMenuItemClickListener(item -> {
            openPage(SiteLinks.WISH_COMPOSE);
            return true;
        });
        choice.show();
    }

    private void showFeed() {
        page.setVisibility(View.GONE);
        feed.setVisibility(View.VISIBLE);
        loadFeed();
    }

    /** The cookie is read on the main thread; the request and parsing run on the loader. */
    private void loadFeed() {
        feed.showLoading();
        String cookie = CookieManager.getInstance().getCookie(SiteLinks.HOME);
        loader.execute(() -> {
            try {
                List<FeedApi.Post> posts = FeedApi.load(cookie);
                runOnUiThread(() -> feed.showPosts(posts));
            } catch (FeedApi.AuthenticationRequired signedOut) {
                // The site's own feed page asks for sign-in and sets the cookie in the web view.
                runOnUiThread(() -> openPage(SiteLinks.FEED));
            } catch (IOException | JSONException failure) {
                runOnUiThread(feed::showError);
            }
        });
    }

    private void openPage(String url) {
        feed.setVisibility(View.GONE);
        page.setVisibility(View.VISIBLE);
        offline.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.loadUrl(url);
    }

    /** From the first page of the history, back leads to the feed as a tap on Feed does. */
    private void back() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            onSection(BottomNavigation.Section.FEED, null);
        }
    }

    private void reload() {
        offline.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.reload();
    }

    private void share() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, SiteLinks.shareableUrl(web.getUrl()));
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    /** A borderless accent button that shows its icon beside its word. */
    private Button tool(int text, int icon, Runnable action) {
        Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(getColor(R.color.app_accent));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(getColor(R.color.app_accent)));
        button.setCompoundDrawablePadding(dp(6));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView label(int text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(getColor(color));
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (SiteLinks.isTrusted(request.getUrl())) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            } catch (ActivityNotFoundException noHandler) {
                Toast.makeText(MainActivity.this, R.string.no_external_handler, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        /** Only the page itself counts; a failed image or frame leaves the page on screen. */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                view.setVisibility(View.GONE);
                offline.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class FileChooser extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            upload = callback;
            try {
                startActivityForResult(params.createIntent(), PICK_FILE);
            } catch (ActivityNotFoundException noPicker) {
                upload = null;
                Toast.makeText(MainActivity.this, R.string.no_file_picker, Toast.LENGTH_SHORT).show();
                callback.onReceiveValue(null);
            }
            return true;
        }
    }
}
