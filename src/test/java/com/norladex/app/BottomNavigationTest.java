package com.norladex.app;

import static com.norladex.app.BottomNavigation.Section.CHAT;
import static com.norladex.app.BottomNavigation.Section.COMPOSE;
import static com.norladex.app.BottomNavigation.Section.FEED;
import static com.norladex.app.BottomNavigation.Section.WALLET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomNavigationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final int accent = context.getColor(R.color.app_accent);
    private final int muted = context.getColor(R.color.app_muted);

    @Test
    public void selectMovesTheHighlightWhileComposeKeepsTheAccent() {
        BottomNavigation bar = new BottomNavigation(context, (section, tab) -> {});
        assertTrue(tab(bar, FEED).isSelected());
        assertEquals(accent, label(bar, FEED).getCurrentTextColor());

        bar.select(WALLET);
        assertFalse(tab(bar, FEED).isSelected());
        assertEquals(muted, label(bar, FEED).getCurrentTextColor());
        assertTrue(tab(bar, WALLET).isSelected());
        assertEquals(accent, label(bar, WALLET).getCurrentTextColor());
        assertFalse(tab(bar, COMPOSE).isSelected());
        assertEquals(accent, label(bar, COMPOSE).getCurrentTextColor());

        bar.select(null);
        assertFalse(tab(bar, WALLET).isSelected());
        assertEquals(muted, label(bar, WALLET).getCurrentTextColor());
        assertEquals(accent, label(bar, COMPOSE).getCurrentTextColor());
    }

    @Test
    public void clicksReachTheListenerWithTheTabAndLeaveTheSelection() {
        List<Object> heard = new ArrayList<>();
        BottomNavigation bar = new BottomNavigation(context, (section, tab) -> {
            heard.add(section);
            heard.add(tab);
        });
        tab(bar, CHAT).performClick();
        assertEquals(List.of(CHAT, tab(bar, CHAT)), heard);
        assertTrue(tab(bar, FEED).isSelected());
        assertFalse(tab(bar, CHAT).isSelected());
    }

    private static View tab(BottomNavigation bar, BottomNavigation.Section section) {
        return bar.getChildAt(section.ordinal());
    }

    private static TextView label(BottomNavigation bar, BottomNavigation.Section section) {
        return (TextView) ((ViewGroup) tab(bar, section)).getChildAt(1);
    }
}
