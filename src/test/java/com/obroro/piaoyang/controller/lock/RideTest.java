/*
 * Drives the app's ride screens under Robolectric and checks both what the screens show and what
 * the test server then holds. Each test starts from a new run, with the phone placed at fixed
 * coordinates. One test unlocks by a scanned link, rides twenty minutes and closes the lock.
 * Another unlocks over Bluetooth and closes while the server is cut off. The others scratch and
 * claim a red packet on the summary, have the server refuse a close, and feed in a code too short
 * for a lock number, each under its own phone number.
 */
package com.obroro.piaoyang.controller.lock;

import android.view.MotionEvent;
import android.view.View;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.obroro.piaoyang.support.AppRun.LATITUDE;
import static com.obroro.piaoyang.support.AppRun.LONGITUDE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * Runs before every test, so each one starts from a new run and the same phone position.
     */
    @Before
    public void setUp() {
        AppRun.newRun();
        AppRun.placePhone(LATITUDE, LONGITUDE);
    }



    @Test
    public void scansUnlocksOverTheNetworkRidesLocksAndSeesTheSummary() throws Exception {
        AppRun.readyToRide("13500000001");
        MainActivity_ home = AppRun.startHome();
        LockingActivity_ locking = AppRun.scan(home, "http://app.example/scan?&deviceid=100000001");
        // The scan first opens a dialog, and the test taps its cancel button; the unlock result
        // asserted next shows that the unlock still goes ahead.
        AppRun.dialogWith(R.id.btn_canceld).findViewById(R.id.btn_canceld).performClick();
        AppRun.pass(Duration.ofSeconds(3));
        assertEquals("开锁成功", AppRun.text(locking, R.id.tv_msg));
        assertTrue(AppRun.server().bike("100000001").isOpen());
        // After the unlock the cache marks the ride with riding_status "1", the same value that
        // the refused-close test writes by hand.
        assertEquals("1", AppRun.cache().getAsString("riding_status"));

        // the map turns to riding and Android runs the ride's timer service
        AppRun.pass(Duration.ofSeconds(1));
        // The test starts TimerService itself, so further down it must also call onDestroy on it
        // itself.
        TimerService timer = (TimerService) AppRun.runService(home, TimerService.class);
        // started again, as the map does on each check, it keeps one polling thread
        timer.onStartCommand(new android.content.Intent().putExtra("flags", "3"), 0, 2);
        // A short real sleep lets the restarted service's threads begin before they are counted.
        Thread.sleep(100);
        // Counts the live threads that have a stack frame in a nested or anonymous class of
        // TimerService; exactly one means the second start did not add a poller.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> java.util.Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(TimerService.class.getName() + "$"))).count());
        // Moves the server's clock 20 × 60 × 1000 = 1,200,000 ms ahead, so the ride time reads 20
        // minutes, or 21 if a minute ticks over during the wait, hence the pattern 2[01].
        Server.offset += 20 * 60 * 1000;
        AppRun.server().moveBike("100000001", 22.5500, 114.0560);
        Server.await(() -> AppRun.text(home, R.id.tv_ride_time).matches("2[01]分"));
        assertTrue(home.findViewById(R.id.layout_riding).isShown());
        assertEquals("100000001", AppRun.text(home, R.id.tv_ride_no));
        assertEquals("1.00元", AppRun.text(home, R.id.tv_ride_cost));
        // The pattern accepts 0.40 to 0.69 km for the bike's move made above.
        assertTrue(AppRun.text(home, R.id.tv_ride_dis).matches("0\\.[4-6]\\d千米"));

        // the rider closes the lock: the ride ends and its summary opens
        AppRun.server().closeLock("100000001");
        // Waits until the home screen has asked to start the summary; peek, unlike get, leaves
        // that intent queued for AppRun.next below.
        Server.await(() -> {
            android.content.Intent next = org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(RideFinishActivity_.class.getName());
        });
        timer.onDestroy();
        assertFalse(home.findViewById(R.id.layout_riding).isShown());
        RideFinishActivity_ summary = AppRun.next(home, RideFinishActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        assertEquals("1.00", AppRun.text(summary, R.id.tv_ride_cost));
        assertTrue(AppRun.text(summary, R.id.tv_ride_time).matches("2[01]分"));
        // After the 1.00 ride the balance reads 19.00, and the gift line says that no red packet
        // was won.
        assertEquals("19.00元", AppRun.text(summary, R.id.tv_balance));
        assertTrue(summary.findViewById(R.id.tv_gift).isShown());
        assertEquals("未获得红包", AppRun.text(summary, R.id.tv_gift));
    }

    @Test
    public void unlocksByBluetoothAndTheLocksClosingEndsTheRide() throws Exception {
        AppRun.readyToRide("13500000003");
        AppRun.bluetooth();
        // the lock is slow to show its services on the first two links that the screen makes: the
        // phone connects again
        com.obroro.piaoyang.host.LockRadio.Link.slowDiscoveries = 2;
        org.robolectric.android.controller.ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
        AppRun.pass(Duration.ofSeconds(16));
        MainActivity_ home = screen.get();
        LockingActivity_ locking = AppRun.scan(home, "http://app.example/scan?&deviceid=100000002");
        AppRun.pass(Duration.ofSeconds(8));
        assertEquals("开锁成功", AppRun.text(locking, R.id.tv_msg));
        // Once the Bluetooth unlock succeeds, both the log id under Config.p2_LogId and the bike
        // number under denumber are cached; the steps below check that they survive an unheard
        // close.
        assertNotNull(AppRun.cache().getAsString(com.obroro.piaoyang.Config.p2_LogId));
        assertTrue(AppRun.server().bike("100000002").isOpen());
        assertEquals("100000002", AppRun.cache().getAsString("denumber"));

        // back on the map, which follows the order; a close that the server does not hear keeps it
        screen.pause().resume();
        AppRun.pass(Duration.ofSeconds(1));
        // The lock closes between Server.cut and Server.reconnect, so the app cannot report it.
        // Afterwards the cache still holds the ride, while the server's bike is closed and its
        // riding record for 100000002 has R5_Status 0.
        Server.cut();
        AppRun.server().closeLock("100000002");
        AppRun.pass(Duration.ofSeconds(1));
        Server.reconnect();
        assertNotNull(AppRun.cache().getAsString(com.obroro.piaoyang.Config.p2_LogId));
        assertEquals("100000002", AppRun.cache().getAsString("denumber"));
        assertFalse(AppRun.server().bike("100000002").isOpen());
        java.util.Map<?, ?> ride = (java.util.Map<?, ?>) AppRun.call("/home/Lock/getRiding.html").get("data");
        assertEquals(0, ride.get("R5_Status"));
        assertEquals("100000002", ride.get("R6_BikeNo"));
    }

    /**
     * Runs with Robolectric's native graphics, so drawing on the scratch card is actually
     * rendered.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSummaryOfARideWithARedPacketLetsTheRiderScratchAndClaimIt() {
        AppRun.readyToRide("13500000004");
        // The lock is opened by a direct server call, not through the screens, and the summary
        // below is built with no intent extras.
        AppRun.call("/home/Lock/openLock.html", "p2_Url", "http://app.example/scan?&deviceid=100000005");
        // the rider leaves the bike by the bus stop of the civic centre
        AppRun.server().moveBike("100000005", 22.5469, 114.0552);
        AppRun.server().closeLock("100000005");
        RideFinishActivity_ summary = Robolectric.buildActivity(RideFinishActivity_.class).setup().get();
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals("未领取", AppRun.text(summary, R.id.tv_gift));

        assertTrue(summary.findViewById(R.id.layout_gift).isShown());
        summary.findViewById(R.id.layout_gift).performClick();
        // Tapping the gift area opens GiftDialog, which is found by its scratch card view.
        GiftDialog gift = (GiftDialog) AppRun.dialogWith(R.id.id_guaguaka);
        AppRun.pass(Duration.ofMillis(100));
        View card = gift.findViewById(R.id.id_guaguaka);
        long t = android.os.SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Scratches the card in horizontal strokes from the left edge to the right, one every
        // eighth of its height. For a 400 px card the step is 50, giving strokes at rows 0, 50, …,
        // 400, nine in all.
        for (int row = 0; row <= card.getHeight(); row += card.getHeight() / 8) {
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, row, 0));
            card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, card.getWidth(), row, 0));
        }
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, card.getWidth(), card.getHeight(), 0));
        gift.findViewById(R.id.iv_get).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        java.math.BigDecimal balance = AppRun.server().account("13500000004").getBalance();
        // The balance is compared with 19, what the first test's summary shows after a 1.00 ride,
        // so only the claimed packet can lift it above that.
        assertTrue(balance.compareTo(new java.math.BigDecimal("19")) > 0);
        assertEquals("已领取", AppRun.text(summary, R.id.tv_gift));

        // The route area starts RouteDetailActivity; get, unlike peek, takes that intent off the
        // queue.
        summary.findViewById(R.id.layout_route).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertEquals(com.obroro.piaoyang.controller.my.RouteDetailActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCloseThatTheServerRefusesKeepsTheRideToEnd() {
        String userId = AppRun.readyToRide("13500000006");
        AppRun.bluetooth();
        // the lock is still open, so the server refuses to end the ride
        AppRun.call("/home/Lock/openLock.html", "p2_Url", "http://app.example/scan?&deviceid=100000005");
        // The cache and the static isRiding flag are set by hand to the ride state that the other
        // tests see after an unlock, since no unlock screen ran here.
        AppRun.cache().put("denumber", "100000005");
        AppRun.cache().put("riding_status", "1");
        com.obroro.piaoyang.controller.main.CamelBikeFragment.isRiding = true;
        standin.Bike bike = AppRun.server().bike("100000005");
        // The extras, keyed "1" to "6", carry in turn "1", the bike's mac, its number, its key,
        // the cost 1.00 and the user id returned by readyToRide.
        CloseAccountByBluetoothActivity_ close = Robolectric.buildActivity(CloseAccountByBluetoothActivity_.class, new android.content.Intent()
                .putExtra("1", "1").putExtra("2", bike.mac).putExtra("3", "100000005").putExtra("4", bike.key)
                .putExtra("5", "1.00").putExtra("6", userId)).setup().get();
        // Posts the handler's message directly instead of waiting for a Bluetooth event;
        // Server.settle runs before the toast is read.
        close.handler.sendEmptyMessage(0x13);
        Server.settle();
        assertEquals("请先关锁", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A refused close leaves the cached ride state unchanged.
        assertEquals("1", AppRun.cache().getAsString("riding_status"));
        assertEquals("100000005", AppRun.cache().getAsString("denumber"));
    }

    @Test
    public void aCodeTooShortForALockNumberIsRefused() {
        AppRun.readyToRide("13500000002");
        // The url extra is a bare five characters with no deviceid parameter, unlike the scanned
        // links above.
        LockingActivity_ locking = Robolectric.buildActivity(LockingActivity_.class,
                new android.content.Intent().putExtra("url", "12345")).setup().get();
        assertEquals("二维码不正确", AppRun.text(locking, R.id.tv_msg));
    }
}
