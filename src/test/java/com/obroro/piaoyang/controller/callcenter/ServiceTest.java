/*
 * Robolectric tests of the help and report screens, using AppRun helpers that ready a user, start
 * screens and pass simulated time. scanBike and addPhoto play the scanner and the photo picker,
 * returning their results to the asking screen as the system would. The tests check the toasts for
 * missing input, the bike numbers shown, and what the server recorded for each report. Each test
 * starts from AppRun.newRun() in setUp.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.GridView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.support.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Writes two small JPEGs into the public Pictures folder, so the photo picker has items at
     * positions 0 and 1.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.newRun();
        AppRun.shadowPermissions();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }


    /** the bike's number, scanned from its QR code */
    static void scanBike(Activity report, String qr) throws Exception {
        report.findViewById(R.id.layout_bike_no).performClick();
        // Peeked, so it stays queued for AppRun.next, and the same request can then be matched in
        // receiveResult.
        Intent asked = shadowOf(report).peekNextStartedActivity();
        MipcaCaptureActivity scanner = AppRun.next(report, MipcaCaptureActivity.class);
        AppRun.showQrCode(scanner, qr);
        // Hands the scanner's result code and intent back to the screen as its onActivityResult.
        shadowOf(report).receiveResult(asked, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** a photo picked for the slot, and sent */
    static void addPhoto(Activity report, int slot, int picture) {
        // Tapping a photo slot in the image list opens the picker.
        AppRun.tapRow(report.findViewById(R.id.rv_img), slot);
        Intent asked = shadowOf(report).peekNextStartedActivity();
        MultiImageSelectorActivity picker = AppRun.next(report, MultiImageSelectorActivity.class);
        ((GridView) AppRun.find(picker.getWindow().getDecorView(), GridView.class)).performItemClick(null, picture, picture);
        shadowOf(report).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets 500 ms of simulated time pass so work started by the chosen photo can run.
        AppRun.pass(Duration.ofMillis(500));
    }

    @Test
    public void theHubShowsTheLastRideAndItsHelpReportsThatBike() {
        AppRun.readyToRide("13200000001");
        AppRun.ride("100000006", 8);
        AppRun.placePhone(AppRun.LATITUDE, AppRun.LONGITUDE);
        MainActivity_ home = AppRun.startHome();
        // A tap on the start-up pictures closes them before the service button is used.
        home.findViewById(R.id.layout_views).performClick();
        home.findViewById(R.id.iv_service).performClick();
        // The service button opens a dialog; its "more" row leads to the service hub.
        AppRun.dialogWith(R.id.layout_more).findViewById(R.id.layout_more).performClick();
        UserServiceActivity_ hub = AppRun.next(home, UserServiceActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(hub.findViewById(R.id.layout_last_ride).isShown());
        assertTrue(AppRun.text(hub, R.id.tv_bikeno).contains("100000006"));
        hub.findViewById(R.id.tv_need_help).performClick();
        Intent help = shadowOf(hub).getNextStartedActivity();
        assertEquals(BugSubmitActivity_.class.getName(), help.getComponent().getClassName());
        // The help screen gets the last ride's bike number as an extra under BikeNumber's key, not
        // just on screen.
        assertEquals("100000006", help.getStringExtra(BugSubmitActivity.BIKE_NUMBER));
    }

    @Test
    public void aFaultIsReportedWithTwoFaultsAndTwoPhotos() throws Exception {
        AppRun.readyToRide("13200000002");
        BugSubmitActivity_ report = Robolectric.buildActivity(BugSubmitActivity_.class,
                new Intent().putExtra("latitude", 22.5431).putExtra("longitude", 114.0579)).setup().get();
        AppRun.pass(Duration.ofMillis(500));
        report.findViewById(R.id.btn_commit).performClick();
        // With no bike number yet, the commit is refused with a toast asking for it.
        assertEquals("请获取单车编号", ShadowToast.getTextOfLatestToast());
        // The number is taken from the deviceid parameter of a scanned URL.
        scanBike(report, "http://app.example/scan?&deviceid=100000007");
        assertTrue(AppRun.text(report, R.id.tv_bikeno).contains("100000007"));
        report.findViewById(R.id.btn_commit).performClick();
        // With a number but no fault chosen, the next refusal asks for a fault reason.
        assertEquals("请选择故障原因", ShadowToast.getTextOfLatestToast());

        RecyclerView faults = report.findViewById(R.id.rv_check);
        AppRun.tapRow(faults, 0);
        AppRun.tapRow(faults, 1);
        ((EditText) report.findViewById(R.id.et_note)).setText("刹车不灵");
        // The counter shows the note's length against 140: the four characters give "(4/140)".
        assertEquals("(4/140)", AppRun.text(report, R.id.tv_text_count));
        addPhoto(report, 0, 0);
        addPhoto(report, 1, 1);
        report.findViewById(R.id.btn_commit).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, Object> filed = AppRun.server().reports().get(0);
        assertEquals("1", filed.get("type"));
        assertEquals("100000007", filed.get("bikeNo"));
        // Rows 0 and 1 are recorded as fault ids 1 and 2, joined by a comma.
        assertEquals("1,2", filed.get("faultIds"));
        // Uploaded photo URLs are joined with "|", one for each photo, under the server's /images/
        // path.
        assertEquals(2, ((String) filed.get("imgUrls")).split("\\|").length);
        assertTrue(((String) filed.get("imgUrls")).startsWith(AppRun.server().base() + "/images/"));
    }

    @Test
    public void aBikeParkedBadlyIsReported() throws Exception {
        AppRun.readyToRide("13200000003");
        IllegallyParkActivity_ report = Robolectric.buildActivity(IllegallyParkActivity_.class,
                new Intent().putExtra("latitude", 22.5431).putExtra("longitude", 114.0579)).setup().get();
        report.findViewById(R.id.btn_commit_park).performClick();
        assertEquals("请获取单车编号", ShadowToast.getTextOfLatestToast());
        // A bare number, not a URL, is also accepted as the bike's code.
        scanBike(report, "100000008");
        addPhoto(report, 0, 0);
        report.findViewById(R.id.btn_commit_park).performClick();
        AppRun.pass(Duration.ofMillis(500));
        Map<String, Object> filed = AppRun.server().reports().get(0);
        // A parking report is filed as type "2", against "1" for a fault report, and needs no
        // fault reason.
        assertEquals("2", filed.get("type"));
        assertEquals("100000008", filed.get("bikeNo"));
        assertEquals(1, ((String) filed.get("imgUrls")).split("\\|").length);
    }

    @Test
    public void theUnlockingHelpTakesTheScannedNumberAndANote() throws Exception {
        UnlockingActivity_ help = Robolectric.buildActivity(UnlockingActivity_.class).setup().get();
        scanBike(help, "http://app.example/scan?&deviceid=100000009");
        assertTrue(AppRun.text(help, R.id.tv_bikeno).contains("100000009"));
        ((EditText) help.findViewById(R.id.et_note)).setText("打不开");
        // Three characters of note give "(3/140)".
        assertEquals("(3/140)", AppRun.text(help, R.id.tv_text_count));
    }
}
