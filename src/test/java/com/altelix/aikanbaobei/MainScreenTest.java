/*
 * Logs in, checks the bottom menu's four labels, then taps the tabs in the order 1, 2, 3, 0 and
 * asserts the visible fragment in the main content after each tap, so each tap moves away from the
 * screen shown before it.
 */
package com.altelix.aikanbaobei;

import android.view.ViewGroup;

import com.altelix.aikanbaobei.ui.activity.MainActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTest {

    @Test
    public void theFourTabsFromTheMenuFileEachShowTheirScreen() {
        AppDriver.newUser("13800000009", "secret9", "钱七");
        MainActivity main = AppDriver.login("13800000009", "secret9");
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_menu);
        assertEquals(Arrays.asList("我的园", "我的家", "找园", "更多"), AppDriver.texts(tabs));

        // Indexed by tab position. The loop ends on tab 0, so the first screen is checked after
        // being left and then reopened.
        String[] screens = {"MyYuanFragment", "FamilyFragment", "FindYuanFragment", "MoreFragment", "MyYuanFragment"};
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs.getChildAt(i).performClick();
            AppDriver.settle();
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.main_content) == null ? null
                    : shown(main));
        }
    }

    /** The tab screen that is showing in the main content. */
    private static String shown(MainActivity main) {
        // Several fragments can carry the main_content id, so only the visible one is named; the
        // result is null when none is visible.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_content && f.isVisible()) {
                return f.getClass().getSimpleName();
            }
        }
        return null;
    }
}
