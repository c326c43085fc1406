/*
 * Fills in the create-a-kindergarten form, takes its place from a tap on the map screen and its
 * photos from the picture screen, and sends it. Each child screen's answer is handed back to the
 * form by hand with Robolectric's receiveResult, after checking which screen was asked for. The
 * test then reads the application the server stored for that user, checking the star level,
 * province and city codes, latitude, address and licence photo id. Opening the screen a second
 * time shows the sent application read-only, with its city and level chosen again.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.altelix.aikanbaobei.ui.activity.BaiduMapActivity;
import com.altelix.aikanbaobei.ui.activity.CreateSchoolActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.baidu.mapapi.map.MapView;

import org.junit.Test;

import java.util.Map;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.altelix.aikanbaobei.FindSchoolTest.LAT;
import static com.altelix.aikanbaobei.FindSchoolTest.locate;
import static com.altelix.aikanbaobei.FindSchoolTest.tap;
import static org.robolectric.Shadows.shadowOf;

/** Creating a kindergarten: the form, its place picked on the map, its photos, and the application sent. */
public class CreateSchoolTest extends AppTest {

    /** Opens the screen as the visitor's "create a kindergarten" menu (MyYuanFindFragment) does. */
    private CreateSchoolActivity openCreate(Activity main) {
        // Starts the screen the way the menu does and waits until its first fragment holds one
        // child fragment, the map, before the test uses it.
        CreateSchoolActivity.start(main, false, "create", null, null);
        CreateSchoolActivity screen = AppDriver.openNext();
        AppDriver.waitUntil("the map", () -> screen.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().size() == 1);
        return screen;
    }

    /** Taps a photo and answers as the picture screen does once the photo is uploaded. */
    private String photo(Activity screen, int viewId) {
        AppDriver.click(screen, viewId);
        Intent asked = AppDriver.nextStartedActivity();
        // The photo tap must ask for the picture screen; the test then acts as that screen.
        assertEquals(PictureActivity.class.getName(), asked.getComponent().getClassName());
        // Stores a one-byte JPEG so the returned id is a real file id, which the test later
        // compares with the sent licence id.
        String id = server.store.putFile(new byte[]{1}, "image/jpeg", "p.JPEG", "p.JPEG");
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("filePath", "/p.jpg"));
        return id;
    }

    @Test
    public void theFormIsSentAndShownReadOnlyOnTheSecondOpen() {
        // Gives the device a position so the map screen can locate it; the sent latitude is
        // compared with FindSchoolTest.LAT.
        FindSchoolTest.placeDevice();
        Store.User u = AppDriver.newUser("13800000030", "secret1", "赵园长");
        Activity main = AppDriver.login("13800000030", "secret1");
        CreateSchoolActivity form = openCreate(main);
        assertEquals("创建幼儿园", AppDriver.texts(form).get(0));
        AppDriver.type(form, R.id.school_name, "海星幼儿园");
        AppDriver.type(form, R.id.school_area, "800");
        AppDriver.type(form, R.id.manager_phone, "13800000030");
        Spinner level = form.findViewById(R.id.spinner_school_level);
        // The last level, 五星级, is sent as STARLEVEL "3" and shown again at spinner position 3.
        level.setSelection(level.getCount() - 1);
        assertEquals("五星级", level.getSelectedItem());
        ((Spinner) form.findViewById(R.id.spinner_city)).setSelection(1); // 大连市
        AppDriver.settle();

        // the place: the map opens at the device's place; a tap there comes back with its address
        AppDriver.click(form, R.id.btn_map);
        Intent askedMap = AppDriver.nextStartedActivity();
        BaiduMapActivity mapScreen = AppDriver.open(BaiduMapActivity.class, askedMap);
        locate(mapScreen);
        MapView map = (MapView) mapScreen.findViewById(R.id.bmapView);
        // A tap at the map's centre finishes the map screen, and its result is then handed back to
        // the form.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        assertTrue(mapScreen.isFinishing());
        shadowOf(form).receiveResult(askedMap, shadowOf(mapScreen).getResultCode(), shadowOf(mapScreen).getResultIntent());

        String licence = photo(form, R.id.school_licence);
        photo(form, R.id.school_entrance);
        photo(form, R.id.manager_identity);
        AppDriver.clickMenu(form, R.id.main_toolbar_commit);
        AppDriver.waitUntil("the form sent", form::isFinishing);
        assertEquals("成功提交", AppDriver.latestToast());

        Map<String, String> sent = server.store.area(schoolserver.FindSchoolApi.Applications.class).byUser.get(u.id);
        assertEquals("海星幼儿园", sent.get("NAME"));
        assertEquals("3", sent.get("STARLEVEL")); // five stars on the detail screen (FindDetailTest)
        assertEquals("210000", sent.get("PROVINCECODE"));
        assertEquals("210200", sent.get("CITYCODE"));
        assertEquals(LAT, Double.parseDouble(sent.get("LATITUDE")), 1e-6);
        // The address is the tapped point written as coordinates with six decimals.
        assertEquals("38.900000°N, 121.600000°E", sent.get("ADDRESS"));
        assertEquals(licence, sent.get("BUSINESSLICENSEID"));

        CreateSchoolActivity again = openCreate(main);
        // On the second open a prompt shows, the name field is disabled, and the stored city and
        // level are selected again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.prompt).getVisibility());
        assertTrue(AppDriver.texts(again).contains("海星幼儿园"));
        assertFalse(again.findViewById(R.id.school_name).isEnabled());
        assertEquals("大连市", ((Spinner) again.findViewById(R.id.spinner_city)).getSelectedItem().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner_school_level)).getSelectedItemPosition());
    }
}
