/*
 * Drives the find-school tab through the app against the test server. Each test places the device
 * by GPS through the location service shadow, then seeds schools at chosen distances north of it.
 * It logs in a new user, switches to the tab and answers the location screen the tab starts.
 * Helpers then read what the tab's child fragments show: the list fragment's rows, or the map
 * fragment's markers and pixels. Tests change the spinners, the search box, the footer or the
 * server address, and wait for the list to follow. NetRequest.baseUrl is static, so each test that
 * points it elsewhere puts it back in a finally block.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.ui.activity.BaiduLocationActivity;
import com.altelix.aikanbaobei.ui.activity.FindDetailActivity;
import com.altelix.aikanbaobei.ui.activity.FindYuanNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.fragment.BaiduMapFragment;
import com.altelix.aikanbaobei.ui.fragment.FindListFragment;
import com.altelix.aikanbaobei.ui.fragment.FindYuanFragment;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The find-school tab: search by place, list and map. */
public class FindSchoolTest extends AppTest {

    /** Dalian: the seed's schools (Shenyang) are some 300 km away, so they come last. */
    static final double LAT = 38.9000, LNG = 121.6000;

    /**
     * Runs before each test, ahead of anything the test opens, so the tab's location request finds
     * a last known fix already set.
     */
    @Before
    public void deviceIsAt() {
        placeDevice();
    }

    /** The device's location service knows where it is. */
    static void placeDevice() {
        // Works on the application's LocationManager through its Robolectric shadow, so the fix is
        // visible to any screen of the app that asks that service.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given this fix as its last known location; the fix
        // carries the current time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A school dLat degrees north of the device (0.009° ≈ 1 km). */
    static Store.School school(Store store, String name, double dLat, String type, String star) {
        // Latitude and longitude are stored as strings in the school's info map. The longitude
        // equals the device's, so the distance comes from dLat alone: 0.0027 gives about 0.3 km
        // (shown as 300米 in the first test), 0.0135 about 1.5 km and 0.036 about 4 km.
        Store.School s = store.addSchool(name);
        s.info.put("LATITUDE", String.valueOf(LAT + dLat));
        s.info.put("LONGITUDE", String.valueOf(LNG));
        // The address is built from the name, which is how the first test can expect 向日葵幼儿园路1号
        // among the row texts.
        s.info.put("ADDRESS", name + "路1号");
        // TYPE and STARLEVEL are stored as given. In these tests 0 goes with the kindergartens and
        // 1 with the training class, and the type spinner's results follow that split.
        s.info.put("TYPE", type);
        s.info.put("STARLEVEL", star);
        return s;
    }

    /** Logs in, opens the find tab and answers its location request; the tab once its first list is shown. */
    static FindYuanFragment openFindTab(String mobile, MainActivity[] mainOut) {
        // Each caller passes a different mobile number; the password is fixed here.
        AppDriver.newUser(mobile, "secret1", "王芳");
        MainActivity main = AppDriver.login(mobile, "secret1");
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(2).performClick();
        // Child 2 of the bottom menu is the find tab, and opening it starts the location screen.
        // The first list is only waited for after locate has answered that request.
        locate(main);
        // The activity goes back through the one-element array because the return value is the
        // tab.
        mainOut[0] = main;
        FindYuanFragment tab = fragment(main.getSupportFragmentManager().getFragments(), FindYuanFragment.class);
        // The list fragment appears later, so the wait polls the tab's child fragments until one
        // is a FindListFragment; callers then read rows through list().
        AppDriver.waitUntil("the first list", () -> fragment(tab.getChildFragmentManager().getFragments(), FindListFragment.class) != null);
        return tab;
    }

    /** Opens the location screen the caller started and hands its answer back. */
    static void locate(Activity caller) {
        // A one-element array lets the polling lambda keep the intent it found, since a lambda
        // cannot assign a local variable.
        Intent[] asked = new Intent[1];
        AppDriver.waitUntil("the location request", () -> (asked[0] = AppDriver.nextStartedActivity()) != null);
        assertEquals(BaiduLocationActivity.class.getName(), asked[0].getComponent().getClassName());
        // The location screen is opened with the same intent that started it. Its result code and
        // data are then passed to the caller as if it had finished. The main looper is idled so
        // the caller's result handling, and any work it posts, runs before this returns.
        BaiduLocationActivity loc = AppDriver.open(BaiduLocationActivity.class, asked[0]);
        shadowOf(caller).receiveResult(asked[0], shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of the given type, or null when none is attached yet; the waits
     * treat null as not there yet.
     */
    static <T> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static ListView list(FindYuanFragment tab) {
        // Needs a FindListFragment with a created view in the tab, or the chained calls fail with
        // a NullPointerException. The fragment is looked up on each call, so a list rebuilt after
        // a search is still found.
        return (ListView) fragment(tab.getChildFragmentManager().getFragments(), FindListFragment.class).getView().findViewById(R.id.list);
    }

    /** The names in the list, top down. */
    static List<String> names(ListView list) {
        // Only School items count, so header or footer rows add nothing and the result can be
        // shorter than getCount().
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof School) out.add(((School) item).name);
        }
        return out;
    }

    static void tap(MapView map, float x, float y) {
        // Down and up share the point and start time, 50 ms apart, forming a short tap. Idling the
        // main looper afterwards lets any click handling they post finish before the caller looks
        // at the screen.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Native graphics mode makes the map draw real pixels, which the marker and info-window checks
     * below compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void searchShowsNearSchoolsNearestFirstInListAndMapAndOpensOne() {
        // Distances from the device are 4 km, 300 m and 1.5 km, so the expected order is the
        // second school, the third, then the first. The seed's schools follow them, which is why
        // only the first three names are checked.
        school(server.store, "星星幼儿园", 0.036, "0", "1");
        school(server.store, "向日葵幼儿园", 0.0027, "0", "3");
        school(server.store, "彩虹培训班", 0.0135, "1", "2");
        MainActivity[] main = new MainActivity[1];
        FindYuanFragment tab = openFindTab("13800000010", main);
        ListView list = list(tab);
        assertEquals(List.of("向日葵幼儿园", "彩虹培训班", "星星幼儿园"), names(list).subList(0, 3));
        // The row texts passed as the message show on failure. The row carries the distance, the
        // name with its star level in brackets, the type and the address.
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).containsAll(List.of("300米", "向日葵幼儿园(3)", "幼儿园", "向日葵幼儿园路1号")));

        // a name that matches one school
        AppDriver.type(main[0], R.id.editt_school_name, "彩虹");
        AppDriver.click(main[0], R.id.btn_search);
        AppDriver.waitUntil("the filtered list", () -> names(list(tab)).equals(List.of("彩虹培训班")));
        ListView filtered = list(tab);
        // The position equals the header count, so the click lands on the first data row, the only
        // school left after the filter.
        filtered.performItemClick(null, filtered.getHeaderViewsCount(), 0);
        Intent detail = AppDriver.nextStartedActivity();
        assertEquals(FindDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("彩虹培训班", ((School) detail.getSerializableExtra("school")).name);

        // the map marks the school found; its marker's window opens it
        AppDriver.click(main[0], R.id.btn_find_map);
        BaiduMapFragment mapFragment = fragment(tab.getChildFragmentManager().getFragments(), BaiduMapFragment.class);
        MapView map = (MapView) mapFragment.getView().findViewById(R.id.bmapView);
        Marker schoolMarker = null;
        // The device marker sits at LAT, so only a marker more than 0.01° north can be the school,
        // here at 0.0135°; if several matched, the last one would be kept.
        for (Marker m : map.getMap().getMarkers()) if (m.getPosition().latitude > LAT + 0.01) schoolMarker = m;
        assertEquals(2, map.getMap().getMarkers().size()); // the device and the school
        // the user moves the map to the school (the map stands in without gestures)
        map.getMap().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(schoolMarker.getPosition()).zoom(18).build()));
        // The map is centred on the school at zoom 18 so its marker is on screen; screenPointOf
        // then maps its coordinates to the view pixels used for the taps.
        PointF p = map.screenPointOf(schoolMarker.getPosition());
        Bitmap before = AppDriver.picture(map);
        assertEquals(255, Color.alpha(before.getPixel(0, 0))); // a plain map, not the list below it
        assertNotEquals(before.getPixel(0, 0), before.getPixel((int) p.x, (int) p.y - 4)); // the icon on its point
        tap(map, p.x, p.y);
        // Worked through: a marker at y=500 gives windowY=449, a point inside the window once
        // shown. The next line compares that pixel before and after the marker tap.
        int windowY = (int) p.y - 47 - 4; // the window stands 47 pixels above the point
        assertNotEquals(before.getPixel((int) p.x, windowY), AppDriver.picture(map).getPixel((int) p.x, windowY));
        // Tapping the info window, not the marker, is what the test expects to start the detail
        // screen for the same school.
        tap(map, p.x, windowY);
        detail = AppDriver.nextStartedActivity();
        assertEquals("彩虹培训班", ((School) detail.getSerializableExtra("school")).name);

        // the tab's notice menu opens the applications sent
        AppDriver.clickMenu(main[0], R.id.main_toolbar_notice);
        assertEquals(FindYuanNoticeActivity.class.getName(), AppDriver.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void distanceTypeAndStarNarrowTheSchoolsWithAPlace() {
        school(server.store, "星星幼儿园", 0.036, "0", "1");
        school(server.store, "向日葵幼儿园", 0.0027, "0", "3");
        school(server.store, "彩虹培训班", 0.0135, "1", "2");
        server.store.addSchool("无址幼儿园"); // no place: never found by place
        MainActivity[] main = new MainActivity[1];
        FindYuanFragment tab = openFindTab("13800000011", main);
        assertEquals(List.of("向日葵幼儿园", "彩虹培训班", "星星幼儿园"), names(list(tab)).subList(0, 3));
        assertTrue(names(list(tab)).size() > 3); // the seed's, far away

        // Spinner positions are indexes into each spinner's entries. Position 3 on the distance
        // spinner keeps the 300 m and 1.5 km schools and drops the 4 km one.
        select(main[0], R.id.spinner_distance, 3); // 2公里
        AppDriver.waitUntil("within 2 km", () -> names(list(tab)).equals(List.of("向日葵幼儿园", "彩虹培训班")));
        select(main[0], R.id.spinner_type, 2); // 培训班
        AppDriver.waitUntil("training classes", () -> names(list(tab)).equals(List.of("彩虹培训班")));
        // Level 3 together with the training-class type matches nothing, because the only training
        // class has level 2; the empty list comes with a toast.
        select(main[0], R.id.spinner_star, 3); // 五星级 (level 3)
        AppDriver.waitUntil("none", () -> names(list(tab)).isEmpty());
        assertEquals("没有找到符合条件的数据", AppDriver.latestToast());
        // Going back to kindergartens keeps the distance and star choices, so only the level-3
        // school within 2 km remains.
        select(main[0], R.id.spinner_type, 1); // 幼儿园
        AppDriver.waitUntil("five-star kindergartens", () -> names(list(tab)).equals(List.of("向日葵幼儿园")));
    }

    @Test
    public void theFooterLoadsTheNextPage() {
        // Counts the seed's schools that have a latitude, before the twelve are added, so the
        // total expected after the second page is 12 + seeded.
        long seeded = server.store.schools().stream().filter(s -> s.info.containsKey("LATITUDE")).count();
        // Added farthest first, from 12 down to 1 at i × 0.001° (about 111 m per step), so
        // insertion order is the reverse of distance order. The list has to sort by distance to
        // put 幼儿园1 first.
        for (int i = 12; i >= 1; i--) school(server.store, "幼儿园" + i, 0.001 * i, "0", "1");
        MainActivity[] main = new MainActivity[1];
        FindYuanFragment tab = openFindTab("13800000012", main);
        ListView list = list(tab);
        // The first page shows ten schools.
        assertEquals(10, names(list).size());
        String baseUrl = com.altelix.aikanbaobei.network.NetRequest.baseUrl;
        // The finally block restores the static address even when the wait times out, so later
        // requests and tests reach the test server again.
        com.altelix.aikanbaobei.network.NetRequest.baseUrl = "http://127.0.0.1:1/"; // the first try fails
        try {
            // The footer is the adapter's last position; getView builds a fresh view for it, and
            // clicking that view asks for the next page.
            list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the footer
            AppDriver.waitUntil("the failure", () -> "网络连接错误".equals(AppDriver.latestToast()));
        } finally {
            com.altelix.aikanbaobei.network.NetRequest.baseUrl = baseUrl;
        }
        // After the failure the next click is expected to fetch the page that failed, since the
        // count reached is every placed school: the twelve plus the seeded ones.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick(); // the same page again
        AppDriver.waitUntil("the second page", () -> names(list).size() == 12 + seeded);
        // Indexes 0 and 11 show that the twelve added schools lead the list in distance order,
        // ahead of the distant seed.
        assertEquals("幼儿园1", names(list).get(0));
        assertEquals("幼儿园12", names(list).get(11));
    }

    @Test
    public void theMapOpenedBeforeTheFirstAnswerShowsItAndSoDoesTheList() {
        school(server.store, "向日葵幼儿园", 0.0027, "0", "3");
        AppDriver.newUser("13800000014", "secret1", "王芳");
        MainActivity main = AppDriver.login("13800000014", "secret1");
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(2).performClick();
        locate(main); // the search is sent; its answer has not come
        // The map is opened before the search answer arrives. The wait needs more than one marker,
        // the device's plus at least one school's, so the late answer has to reach the map.
        AppDriver.click(main, R.id.btn_find_map);
        FindYuanFragment tab = fragment(main.getSupportFragmentManager().getFragments(), FindYuanFragment.class);
        AppDriver.waitUntil("the schools on the map", () -> {
            BaiduMapFragment m = fragment(tab.getChildFragmentManager().getFragments(), BaiduMapFragment.class);
            return m != null && m.getView() != null && ((MapView) m.getView().findViewById(R.id.bmapView)).getMap().getMarkers().size() > 1;
        });
        // Switching back to the list shows the same answer, nearest first.
        AppDriver.click(main, R.id.btn_find_list);
        assertEquals("向日葵幼儿园", names(list(tab)).get(0));
    }

    @Test
    public void aFailedSearchShowsItsMessage() {
        MainActivity[] main = new MainActivity[1];
        openFindTab("13800000013", main);
        String baseUrl = com.altelix.aikanbaobei.network.NetRequest.baseUrl;
        com.altelix.aikanbaobei.network.NetRequest.baseUrl = "http://127.0.0.1:1/"; // nothing answers there
        try {
            // With the address unreachable, the search button's request fails and the test waits
            // for the connection-error toast.
            AppDriver.click(main[0], R.id.btn_search);
            AppDriver.waitUntil("the failure", () -> "网络连接错误".equals(AppDriver.latestToast()));
        } finally {
            com.altelix.aikanbaobei.network.NetRequest.baseUrl = baseUrl;
        }
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are posted to the main looper, so idling it delivers the
        // change before the caller waits for the list.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
