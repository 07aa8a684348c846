/*
 * Builds a horizontal bar of five equally wide tabs, one per Section constant, and keeps one of
 * them visually active. The constructor creates a Tab for each Section in declaration order and
 * stores it in an EnumMap. Clicks are forwarded to the caller's listener with the section and the
 * tab view; the bar does not change its own selection, so the caller must call select to move the
 * highlight. select walks every stored tab and tells each one to restyle as active or inactive.
 * The COMPOSE tab is always drawn in the accent colours, whether it is selected or not.
 */
package com.norladex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

final class BottomNavigation extends LinearLayout {
    /**
     * Each constant pairs a string resource, used for both the visible label and the accessibility
     * description, with a drawable for the icon. Declaration order sets the left-to-right order of
     * the tabs.
     */
    enum Section {
        FEED(R.string.feed, R.drawable.ic_nav_feed),
        CHAT(R.string.chat, R.drawable.ic_nav_chat),
        COMPOSE(R.string.compose, R.drawable.ic_compose),
        WALLET(R.string.wallet, R.drawable.ic_nav_wallet),
        SETTINGS(R.string.settings, R.drawable.ic_nav_settings);

        final int label;
        final int icon;

        Section(int label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * EnumMap iterates in Section declaration order and holds one Tab per constant, filled by the
     * constructor. select restyles only the tabs stored here.
     */
    private final Map<Section, Tab> tabs = new EnumMap<>(Section.class);

    BottomNavigation(Context context, BiConsumer<Section, View> listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
        setBackgroundColor(context.getColor(R.color.app_surface));
        setPadding(dp(2), dp(3), dp(2), dp(4));
        for (Section section : Section.values()) {
            Tab tab = new Tab(context, section);
            // Passes the tab itself as the View argument. Any change of selection is left to the
            // listener.
            tab.setOnClickListener(view -> listener.accept(section, tab));
            tabs.put(section, tab);
            // Zero width with weight 1 splits the bar's width evenly among the five tabs, whatever
            // the label lengths.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Gives the tabs their first styling. Without this call no tab would have a tint, text
        // colour or indicator colour, because update is the only place these are set.
        select(Section.FEED);
    }

    /**
     * Every tab is restyled on each call. A null or unmatched value leaves all tabs inactive, but
     * COMPOSE still stays emphasized.
     */
    void select(Section selected) {
        for (Map.Entry<Section, Tab> entry : tabs.entrySet()) {
            entry.getValue().update(entry.getKey() == selected);
        }
    }

    /**
     * Converts density-independent pixels to physical pixels. For example, 4 dp at a density of
     * 2.75 gives round(11.0) = 11 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class Tab extends LinearLayout {
        private final Section section;
        private final ImageView icon;
        private final TextView label;
        /**
         * Rounded pill behind the icon. Only its colour changes later: update sets the indicator
         * colour when the tab is emphasized and Color.TRANSPARENT otherwise.
         */
        private final GradientDrawable indicator = new GradientDrawable();

        Tab(Context context, Section section) {
            super(context);
            this.section = section;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(1), dp(4), dp(1), dp(3));
            setMinimumHeight(dp(56));
            setFocusable(true);
            // The tab itself carries the label as its content description, while the indicator
            // host, icon and text below are hidden from accessibility. As a result a screen reader
            // announces one item per tab.
            setContentDescription(context.getString(section.label));
            TypedValue touch = new TypedValue();
            // Resolves the theme's selectable item background to a resource id, so the tab shows
            // the platform's pressed and focus feedback.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, touch, true);
            setBackgroundResource(touch.resourceId);

            FrameLayout indicatorHost = new FrameLayout(context);
            indicator.setCornerRadius(dp(14));
            indicatorHost.setBackground(indicator);
            indicatorHost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(indicatorHost, new LayoutParams(dp(42), dp(28)));

            icon = new ImageView(context);
            icon.setImageResource(section.icon);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            indicatorHost.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));

            label = new TextView(context);
            label.setText(section.label);
            label.setTextSize(10.0f);
            label.setMaxLines(2);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = dp(4);
            addView(label, labelParams);
        }

        void update(boolean active) {
            setSelected(active);
            Context context = getContext();
            // COMPOSE counts as emphasized even when it is not selected, so it keeps the accent
            // icon, accent label and indicator at all times. setSelected still reflects only the
            // real selection.
            boolean emphasized = active || section == Section.COMPOSE;
            int accent = context.getColor(R.color.app_accent);
            int muted = context.getColor(R.color.app_muted);
            icon.setImageTintList(ColorStateList.valueOf(emphasized ? accent : muted));
            label.setTextColor(emphasized ? accent : muted);
            indicator.setColor(emphasized ? context.getColor(R.color.app_navigation_indicator) : Color.TRANSPARENT);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reporting the Button class makes accessibility services announce the tab with a
            // button role rather than as a plain layout.
            info.setClassName(Button.class.getName());
        }
    }
}
