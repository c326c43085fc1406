/*
 * Checks two start-up behaviours against the test server. The launch screen keeps the advert file
 * id the server names, then fetches and shows that image on the next launch. The login screen
 * shows its new-version dialog when the server reports 9.0, but not when it reports 1.0, the app's
 * own version.
 */
package com.altelix.aikanbaobei;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.altelix.aikanbaobei.manager.AdvertiseManager;
import com.altelix.aikanbaobei.ui.activity.LaunchActivity;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LaunchTest extends AppTest {

    @Test
    public void theAdvertTheServerNamesIsKeptAndShownOnTheNextStart() {
        String advert = server.getAdvertFileId();
        AppDriver.open(LaunchActivity.class);
        AppDriver.waitUntil("the advert's id to be kept",
                () -> advert.equals(AdvertiseManager.getFileid(RuntimeEnvironment.getApplication())));

        // The second launch uses the kept id, so the wait needs both a bitmap in the image view
        // and that id's image request in the server log.
        LaunchActivity next = AppDriver.open(LaunchActivity.class);
        ImageView image = (ImageView) next.findViewById(R.id.iv_launch);
        AppDriver.waitUntil("the advert to be shown", () -> image.getDrawable() instanceof BitmapDrawable
                && server.log().contains("GET //getImgByfid/" + advert + "/page.do"));
    }

    @Test
    public void loginScreenTellsOfANewerVersionOnlyWhenTheServerHasOne() {
        server.setLatestVersion("9.0");
        AppDriver.open(LoginActivity.class);
        AppDriver.waitUntil("the notice", () -> AppDriver.dialog() != null);
        // The conditional turns a missing dialog into a plain assertion failure instead of a
        // NullPointerException.
        assertEquals("发现新版本", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        AppDriver.dialog().dismiss();
        server.setLatestVersion("1.0");
        AppDriver.open(LoginActivity.class);
        // Both openings send the app's version 1.0 in the path, so a count of 2 means the second
        // answer has come; settle then lets it be handled before no dialog is asserted.
        AppDriver.waitUntil("the version answer", () -> server.log().stream().filter(l -> l.contains("/check/version/1.0/")).count() == 2);
        AppDriver.settle();
        assertNull(AppDriver.dialog());
    }
}
