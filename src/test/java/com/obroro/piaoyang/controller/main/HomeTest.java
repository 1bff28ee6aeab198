/*
 * Exercises the home map screen under Robolectric, from a fresh run with the phone at fixed
 * coordinates. The tests cover the start-up picture pager, the bike markers loaded around the
 * phone, the login redirect and place search. They also cover picking and reserving a bike with
 * its walking route, a reservation that survives the screen being rebuilt, the seconds-based
 * reservation stamp, and the second tab following the phone. The private helpers read state back:
 * map and bikes pull the MapView and its digit-titled markers, pick taps a marker, confirm taps a
 * button and then the dialog's confirm, reserved asks the server's checkReserve endpoint, and
 * shows looks for a marker near a place.
 */
package com.obroro.piaoyang.controller.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapTaps;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.PoiItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.address.SearchAcivity_;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.model.CheckReserveModel;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.obroro.piaoyang.support.AppRun.LATITUDE;
import static com.obroro.piaoyang.support.AppRun.LONGITUDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before
    public void setUp() {
        AppRun.newRun();
        AppRun.placePhone(LATITUDE, LONGITUDE);
    }

    private static MapView map(Activity home) {
        // Takes the MapView that AppRun.find returns from the window's whole view tree; the lookup
        // runs on every call, so a rebuilt screen yields its new map.
        return (MapView) AppRun.find(home.getWindow().getDecorView(), MapView.class);
    }

    private static Map<String, Marker> bikes(Activity home) {
        // Keeps only the markers whose title is all digits, that is the bike numbers, keyed by
        // that title; a later marker with the same title replaces an earlier one.
        Map<String, Marker> bikes = new HashMap<>();
        for (Marker marker : map(home).getMap().getMapScreenMarkers()) {
            if (marker.getTitle() != null && marker.getTitle().matches("\\d+")) {
                bikes.put(marker.getTitle(), marker);
            }
        }
        return bikes;
    }


    @Test
    public void startUpPicturesPageWithTheirDotsAndClose() {
        MainActivity_ home = AppRun.startHome();
        ViewPager pictures = home.findViewById(R.id.vp_pics);
        View overlay = home.findViewById(R.id.layout_views);
        LinearLayout dots = home.findViewById(R.id.ll_indicator);
        assertTrue(overlay.isShown());
        // There are three pictures: the third dot shows and the fourth is hidden. Tapping that dot
        // turns the pager to index 2 and disables the dot, and tapping the overlay closes it.
        assertEquals(3, pictures.getAdapter().getCount());
        assertEquals(View.VISIBLE, dots.getChildAt(2).getVisibility());
        assertEquals(View.GONE, dots.getChildAt(3).getVisibility());
        dots.getChildAt(2).performClick();
        assertEquals(2, pictures.getCurrentItem());
        assertFalse(dots.getChildAt(2).isEnabled());
        overlay.performClick();
        assertFalse(overlay.isShown());
    }

    @Test
    public void showsTheBikesAroundThePhoneWithTheirGifts() {
        AppRun.logIn("13700000001");
        // the first fix, before the next one 15 s later, brings the bikes
        MainActivity_ home = Robolectric.buildActivity(MainActivity_.class).setup().get();
        AppRun.pass(Duration.ofSeconds(3));
        Map<String, Marker> bikes = bikes(home);
        // Bikes 100000001, 100000002, 100000005 and 100000007 are among the markers and 100000009
        // is not. 100000002 and 100000005 share one icon object while 100000001 has another, and
        // 100000001's snippet shows 95%.
        assertTrue(bikes.keySet().containsAll(java.util.Arrays.asList("100000001", "100000002", "100000005", "100000007")));
        assertFalse(bikes.containsKey("100000009"));
        assertEquals("95%", bikes.get("100000001").getSnippet());
        assertSame(bikes.get("100000002").getIcon(), bikes.get("100000005").getIcon());
        assertNotSame(bikes.get("100000001").getIcon(), bikes.get("100000002").getIcon());
    }

    @Test
    public void refreshingLoggedOutAsksForTheLogin() {
        MainActivity_ home = AppRun.startHome();
        // The start-up overlay is closed first, as the first test shows a tap on it does.
        home.findViewById(R.id.layout_views).performClick();
        home.findViewById(R.id.iv_refresh).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchesAPlaceAndLoadsTheBikesThere() {
        AppRun.logIn("13700000002");
        MainActivity_ home = AppRun.startHome();
        home.findViewById(R.id.iv_search).performClick();
        // The search intent is peeked so that it stays queued for AppRun.next and can be handed
        // back with the result below; Robolectric does not deliver results between activities by
        // itself.
        Intent asked = shadowOf(home).peekNextStartedActivity();
        SearchAcivity_ search = AppRun.next(home, SearchAcivity_.class);
        search.findViewById(R.id.iv_do_search).performClick();
        // An empty search only shows a toast.
        assertEquals("请输入要搜索的地点", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.et_search)).setText("华强北");
        search.findViewById(R.id.iv_do_search).performClick();
        AppRun.pass(Duration.ofMillis(100));
        RecyclerView results = search.findViewById(R.id.rv_result);
        assertEquals("华强北商业街", ((PoiItem) ((BaseQuickAdapter<?, ?>) results.getAdapter()).getItem(0)).getTitle());
        AppRun.tapRow(results, 0);
        assertTrue(search.isFinishing());
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        AppRun.pass(Duration.ofSeconds(2));
        LatLng target = map(home).getMap().getCameraPosition().target;
        // Once the result is handled, the camera must lie within 50 m of the picked place's
        // coordinates.
        assertTrue(AMapUtils.calculateLineDistance(target, new LatLng(22.544716, 114.085736)) < 50);
        // the map shows the place up close; zoomed out, the bikes around it show
        map(home).getMap().animateCamera(CameraUpdateFactory.zoomTo(16));
        AppRun.pass(Duration.ofSeconds(1));
        assertTrue(bikes(home).containsKey("100000008"));
    }

    /** a tap on the button, and 确定 in the dialog that it opens */
    private static void confirm(MainActivity_ home, int button) {
        home.findViewById(button).performClick();
        AppRun.dialogWith(R.id.btn_confirmd).findViewById(R.id.btn_confirmd).performClick();
        AppRun.pass(Duration.ofSeconds(1));
    }

    /** the bike that the server holds for the user */
    private static Object reserved() {
        // Reads R1_BikeNo from the data map of the checkReserve answer.
        return ((Map<?, ?>) AppRun.call("/home/Lock/checkReserve.html").get("data")).get("R1_BikeNo");
    }

    private static void pick(MainActivity_ home, String bikeNo) {
        // Taps the marker with that number through MapTaps, then lets half a second pass for the
        // popup to fill.
        MapTaps.tap(map(home), bikes(home).get(bikeNo));
        AppRun.pass(Duration.ofMillis(500));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen, where the popup takes less than two fifths of the map
    public void picksABikeSeesTheWalkThenReservesCancelsAndReservesAnother() {
        AppRun.readyToRide("13700000003");
        MainActivity_ home = AppRun.startHome();
        home.findViewById(R.id.layout_views).performClick();
        pick(home, "100000003");
        assertTrue(home.findViewById(R.id.layout_pop).isShown());
        // The popup shows an address in 福田区, and the walk's distance in metres and time in
        // minutes.
        assertTrue(((TextView) home.findViewById(R.id.tv_address)).getText().toString().startsWith("福田区"));
        assertTrue(((TextView) home.findViewById(R.id.tv_distance)).getText().toString().endsWith("米"));
        assertTrue(((TextView) home.findViewById(R.id.tv_time)).getText().toString().endsWith("分钟"));
        // the walk shows whole, at a street zoom, on the map below the popup
        MapView map = map(home);
        float zoom = map.getMap().getCameraPosition().zoom;
        // Zoom 15 to 18 is street level. Every point of the drawn walk must lie within the map's
        // width and height and below the popup's bottom edge, so the popup hides none of it.
        assertTrue("zoom " + zoom, zoom >= 15 && zoom <= 18);
        assertFalse(MapTaps.linePoints(map).isEmpty());
        for (Point p : MapTaps.linePoints(map)) {
            assertTrue(p + " off the map", p.x >= 0 && p.x <= map.getWidth() && p.y <= map.getHeight()
                    && p.y >= home.findViewById(R.id.layout_pop).getBottom());
        }

        confirm(home, R.id.btn_reserve);
        assertTrue(home.findViewById(R.id.layout_count_down).isShown());
        // The countdown starts at fifteen minutes, and the pattern allows 15:00 down to 14:50 in
        // case seconds pass before the check.
        assertTrue(((TextView) home.findViewById(R.id.tv_countDown)).getText().toString().matches("15:00|14:5\\d"));
        assertTrue(home.findViewById(R.id.tv_reserve_bike).isShown());
        assertEquals("100000003", AppRun.text(home, R.id.tv_reserve_bike));
        assertEquals("100000003", reserved());

        confirm(home, R.id.btn_cancel_book);
        assertFalse(home.findViewById(R.id.layout_count_down).isShown());
        // After the cancel, checkReserve answers code 10002, the same code that the scan below
        // must produce, and the walk line is gone.
        assertEquals("10002", AppRun.call("/home/Lock/checkReserve.html").get("code"));
        assertTrue(MapTaps.linePoints(map).isEmpty());

        // Once the first reservation is cancelled, a second bike can be reserved.
        pick(home, "100000001");
        confirm(home, R.id.btn_reserve);
        assertEquals("100000001", reserved());
        assertEquals("100000001", AppRun.text(home, R.id.tv_reserve_bike));

        // back asks to cancel; kept, the reservation is cancelled by a scan and the map stays
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // A down and an up event make one back press. Its dialog's cancel button keeps the
        // reservation, so the scan tap is what cancels it, and the screen stays open.
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        AppRun.dialogWith(R.id.btn_canceld).findViewById(R.id.btn_canceld).performClick();
        home.findViewById(R.id.tv_scan_code).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals("10002", AppRun.call("/home/Lock/checkReserve.html").get("code"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void aReservationShowsAgainEachTimeTheScreenIsMadeAgainAndItsCancelClearsTheMap() throws InterruptedException {
        AppRun.logIn("13700000004");
        ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        AppRun.pass(Duration.ofSeconds(16));
        screen.get().findViewById(R.id.layout_views).performClick();
        pick(screen.get(), "100000003");
        confirm(screen.get(), R.id.btn_reserve);

        // recreate rebuilds the activity, and within two seconds the new one shows the
        // reservation's countdown and bike again.
        MainActivity_ home = screen.recreate().get();
        AppRun.pass(Duration.ofSeconds(2));
        assertTrue(home.findViewById(R.id.layout_count_down).isShown());
        assertTrue(home.findViewById(R.id.tv_reserve_bike).isShown());
        assertEquals("100000003", AppRun.text(home, R.id.tv_reserve_bike));

        // made again while the server is slow (it answers nothing while its lock is held), the window
        // shown after the screen has asked: the map loads before any answer and asks last, so its
        // check is answered after the screen's own, and the walk that the screen's answer asks for
        // comes after both (all answers are in before the screen handles one)
        Bundle saved = new Bundle();
        // The old screen is saved and torn down. The new one is then built step by step from that
        // bundle while the test holds the server's lock, so every request it makes waits. Idling
        // the main looper inside the block runs all its queued work before any answer can come.
        screen.saveInstanceState(saved).pause().stop().destroy();
        synchronized (Server.SERVER) {
            screen = Robolectric.buildActivity(MainActivity_.class).create(saved).start()
                    .restoreInstanceState(saved).postCreate(saved).resume();
            shadowOf(Looper.getMainLooper()).idle();
            home = screen.visible().get();
        }
        // The real sleep gives the released server time to answer every held request before pass
        // lets the main thread handle them.
        Thread.sleep(1000);
        AppRun.pass(Duration.ofSeconds(1));
        assertTrue(home.findViewById(R.id.layout_count_down).isShown());
        String left = AppRun.text(home, R.id.tv_countDown);
        home.findViewById(R.id.iv_refresh).performClick();
        // While a reservation stands, refresh only shows a toast. Two seconds later the countdown
        // text differs, so the countdown is still running.
        assertEquals("请先取消预约", ShadowToast.getTextOfLatestToast());
        AppRun.pass(Duration.ofSeconds(2));
        assertNotEquals(left, AppRun.text(home, R.id.tv_countDown));
        confirm(home, R.id.btn_cancel_book);
        assertFalse(home.findViewById(R.id.layout_count_down).isShown());
        // Cancelling clears the countdown and the walk line from the map.
        assertTrue(MapTaps.linePoints(map(home)).isEmpty());
    }

    @Test
    public void aReservationFromTheServerCountsUntilItsStampInSeconds() {
        // A stamp 600 s past the current time in seconds counts as reserved, and one second before
        // now does not, so R4_Timestamp is compared in seconds, not milliseconds.
        CheckReserveModel checked = com.alibaba.fastjson.JSON.parseObject("{\"code\":\"10000\",\"data\":{\"R4_Timestamp\":"
                + (System.currentTimeMillis() / 1000 + 600) + "}}", CheckReserveModel.class);
        AppRun.cache().put("book_flag", checked);
        assertTrue(CamelBikeFragment.isBook(AppRun.cache(), ""));
        checked.getData().R4_Timestamp = System.currentTimeMillis() / 1000 - 1;
        AppRun.cache().put("book_flag", checked);
        assertFalse(CamelBikeFragment.isBook(AppRun.cache(), ""));
    }

    @Test
    public void theSecondTabShowsTheOwnPosition() {
        AppRun.readyToRide("13700000005");
        ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        AppRun.pass(Duration.ofSeconds(16));
        MainActivity_ home = screen.get();
        home.findViewById(R.id.layout_views).performClick();
        // Index 1 is the second tab.
        MyFragmentTabs.select(home, 1);
        AppRun.pass(Duration.ofSeconds(2));
        MapView mine = map(home);
        assertNotNull(mine);
        // A marker within 20 m of the first position shows on this tab's map.
        assertTrue(shows(mine, new LatLng(22.542974, 114.058108)));
        // left for another app, the tab stops following the phone, and follows it again on return
        screen.pause();
        AppRun.placePhone(22.5500, 114.0600);
        AppRun.pass(Duration.ofSeconds(16));
        assertTrue(shows(mine, new LatLng(22.542974, 114.058108)));
        screen.resume();
        AppRun.pass(Duration.ofSeconds(2));
        assertFalse(shows(mine, new LatLng(22.542974, 114.058108)));
        // its refresh turns once and can be tapped again
        View tab = mine;
        // Climbs from the tab's map to the nearest ancestor that holds an iv_refresh.
        while (tab.findViewById(R.id.iv_refresh) == null) {
            tab = (View) tab.getParent();
        }
        tab.findViewById(R.id.iv_refresh).performClick();
        AppRun.pass(Duration.ofSeconds(2));
        // No animation is left on the button after two seconds, so the turn has finished.
        assertNull(tab.findViewById(R.id.iv_refresh).getAnimation());
    }

    /** whether a marker of the map stands at the place */
    private static boolean shows(MapView map, LatLng place) {
        boolean shown = false;
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            // OR-ing stays true once any marker lies within 20 m of the place, though every marker
            // is still visited.
            shown |= AMapUtils.calculateLineDistance(marker.getPosition(), place) < 20;
        }
        return shown;
    }

    /** the bottom tabs, as a finger taps them */
    static class MyFragmentTabs {
        static void select(MainActivity_ home, int tab) {
            ((android.widget.TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
        }
    }
}
