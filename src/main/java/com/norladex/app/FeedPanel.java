/*
 * Shows the feed screen: a header with a title, a refresh button and a web button, above a
 * scrolling column whose content is replaced wholesale by one of four states. showLoading,
 * showPosts, showError and clearPosts each begin by emptying the column and re-enabling refresh,
 * so whichever runs last decides what is on screen. showLoading then disables refresh again until
 * another of them runs. Post cards are built from FeedApi.Post values, and each card's open button
 * passes that post's url to the openPost callback. The refresh button and the error screen's retry
 * button both run the same retry callback.
 */
package com.norladex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

final class FeedPanel extends LinearLayout {
    private final LinearLayout body;
    private final Button refresh;
    private final Consumer<String> openPost;
    private final Runnable retry;
    /**
     * Short date-time format for the uk-UA locale. The system default zone is captured when the
     * panel is created, so a later change of zone is not picked up.
     */
    private final DateTimeFormatter time = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withLocale(Locale.forLanguageTag("uk-UA"))
            .withZone(ZoneId.systemDefault());

    FeedPanel(Context context, Runnable retry, Runnable openWeb, Consumer<String> openPost) {
        super(context);
        this.retry = retry;
        this.openPost = openPost;
        setOrientation(VERTICAL);
        setBackgroundColor(context.getColor(R.color.app_background));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(9), dp(10), 0);
        TextView title = label(23, R.color.app_text);
        title.setText(R.string.feed);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        setHeading(title);
        // Weight 1 gives the title all the remaining width, which pushes the two buttons to the
        // right edge.
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        refresh = button(R.string.feed_refresh, retry);
        header.addView(refresh, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        Button web = button(R.string.feed_web_short, openWeb);
        // The short text is what is visible; the content description gives screen readers the
        // longer feed_web wording.
        web.setContentDescription(context.getString(R.string.feed_web));
        header.addView(web, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.setClipToPadding(false);
        // fillViewport stretches body to at least the scroll view's height, so the spinner and
        // status text sit in a full-height column even when the content is short.
        scroll.setFillViewport(true);
        body = new LinearLayout(context);
        body.setPadding(dp(14), dp(6), dp(14), dp(24));
        body.setOrientation(VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 lets the scroll area take all the space below the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    void showLoading() {
        clearPosts();
        // Stays disabled while loading. Any later call to showPosts, showError or clearPosts
        // re-enables it through clearPosts.
        refresh.setEnabled(false);
        ProgressBar progress = new ProgressBar(getContext());
        progress.setContentDescription(getContext().getString(R.string.loading));
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(getContext().getColor(R.color.app_accent)));
        LayoutParams params = new LayoutParams(dp(32), dp(32));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = dp(26);
        body.addView(progress, params);
    }

    void showPosts(List<FeedApi.Post> posts) {
        clearPosts();
        // An empty list shows the feed_empty message instead of a blank column.
        if (posts.isEmpty()) {
            showStatus(R.string.feed_empty);
        } else {
            for (FeedApi.Post post : posts) {
                addCard(post);
            }
        }
    }

    void showError() {
        clearPosts();
        showStatus(R.string.feed_unavailable);
        // The retry button below the message runs the same callback as the header's refresh
        // button.
        addCentered(R.string.try_again, retry);
    }

    void clearPosts() {
        body.removeAllViews();
        refresh.setEnabled(true);
    }

    private void addCard(FeedApi.Post post) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(15));
        background.setColor(getContext().getColor(R.color.app_surface));
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setBackground(background);
        card.setPadding(dp(16), dp(14), dp(16), dp(7));
        LayoutParams cardParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(9);
        body.addView(card, cardParams);

        TextView author = label(16, R.color.app_text);
        // An empty author name falls back to the generic feed_author string.
        if (post.author.isEmpty()) {
            author.setText(R.string.feed_author);
        } else {
            author.setText(post.author);
        }
        author.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        author.setMaxLines(2);
        author.setEllipsize(TextUtils.TruncateAt.END);
        setHeading(author);
        card.addView(author);

        String timestamp = formatDate(post.createdAt);
        TextView meta = label(12, R.color.app_muted);
        String kind = getContext().getString(
                post.wish ? R.string.feed_kind_wish : R.string.feed_kind_post);
        // If the date could not be parsed, only the kind is shown. Otherwise kind and timestamp
        // fill the feed_item_meta format string.
        meta.setText(timestamp.isEmpty()
                ? kind
                : getContext().getString(R.string.feed_item_meta, kind, timestamp));
        meta.setPadding(0, dp(4), 0, 0);
        card.addView(meta);

        if (!post.body.isEmpty()) {
            TextView content = label(16, R.color.app_text);
            content.setText(post.body);
            content.setPadding(0, dp(10), 0, 0);
            // Long bodies are cut to 8 lines and end with an ellipsis.
            content.setMaxLines(8);
            content.setEllipsize(TextUtils.TruncateAt.END);
            content.setLineSpacing(dp(2), 1);
            card.addView(content);
        }
        // Only a text notice is shown for media; no image is loaded.
        if (post.media) {
            TextView media = label(13, R.color.app_muted);
            media.setText(R.string.feed_media);
            media.setPadding(0, dp(8), 0, 0);
            card.addView(media);
        }

        Button open = button(
                post.wish ? R.string.feed_open_wish : R.string.feed_open_post,
                () -> openPost.accept(post.url));
        open.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Zero padding lines up the button text with the card's other text at the start edge.
        open.setPadding(0, 0, 0, 0);
        card.addView(open, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)));
    }

    /**
     * Any value that Instant.parse rejects gives an empty string, which addCard treats as having
     * no timestamp.
     */
    private String formatDate(String value) {
        try {
            return time.format(Instant.parse(value));
        } catch (DateTimeParseException ignored) {
            return "";
        }
    }

    private void showStatus(int text) {
        TextView view = label(16, R.color.app_muted);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(10), dp(18), dp(10), dp(10));
        // A polite live region makes screen readers announce the empty or error message when it
        // appears.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void addCentered(int text, Runnable action) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(48));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(button(text, action), params);
    }

    private Button button(int text, Runnable action) {
        // Borderless style with accent-coloured text; setAllCaps(false) keeps the label's own
        // capitalisation.
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setTextColor(getContext().getColor(R.color.app_accent));
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView label(int size, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(size);
        view.setTextColor(getContext().getColor(color));
        return view;
    }

    private void setHeading(TextView view) {
        // Accessibility headings exist only from API 28, so on older versions the marking is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
