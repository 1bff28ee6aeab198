package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.callcenter.AllQuestionActivity_;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CentreTest {
    @Before
    public void setUp() {
        // Runs before every test, so each test builds its own login, payment and ride state from
        // this starting point instead of relying on another test.
        AppRun.newRun();
    }




    /** a finger scrolls the list to its end three times, letting each next page load */
    private static void scrollToTheEnd(RecyclerView list) {
        // Three rounds reach the end of a list that loads in at most four pages: one on opening
        // and one per round. A longer list would stop short, and the size assertions after it
        // would fail.
        for (int page = 0; page < 3; page++) {
            // The item count is read again each round because the previous round's page has grown
            // the adapter.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppRun.tapRow(list, list.getAdapter().getItemCount() - 1);
            // Gives the next page's request time to answer and the adapter time to append it.
            AppRun.pass(Duration.ofMillis(500));
        }
    }

    @Test
    public void identityIsVerifiedAfterTheDepositAndABadCardIsRefused() {
        AppRun.logIn("13300000001");
        // The deposit is paid before the verification screen opens, as the test's name requires.
        AppRun.pay("199", 3);
        IdentityVerifyActivity_ verify = AppRun.start(IdentityVerifyActivity_.class);
        AppRun.type(verify, R.id.et_realname, "李四");
        AppRun.type(verify, R.id.et_idcard, "110105194912310021");
        verify.findViewById(R.id.btn_confirm).performClick();
        // The two ID numbers differ only in their last character; the first one is refused with a
        // toast and the test stays on the same screen.
        assertEquals("身份证号不正确", ShadowToast.getTextOfLatestToast());
        AppRun.type(verify, R.id.et_idcard, "11010519491231002X");
        verify.findViewById(R.id.btn_confirm).performClick();
        AppRun.pass(Duration.ofMillis(500));
        // AppRun.next follows the screen started by the verification screen, so it only succeeds
        // if the accepted number led on to the finish screen.
        VerifyFinishActivity_ done = AppRun.next(verify, VerifyFinishActivity_.class);
        // Success is checked on the server account's status, on the cached copy of that status and
        // on the presence of the cached profile object.
        assertEquals("3", AppRun.server().account("13300000001").status());
        assertEquals("3", AppRun.cache().getAsString("0"));
        assertNotNull(AppRun.cache().getAsObject("user_info"));
        assertTrue(done.findViewById(R.id.btn_complete).isShown());
    }

    @Test
    public void theNicknameAndThePhotoChange() throws Exception {
        AppRun.shadowPermissions();
        AppRun.logIn("13300000002");
        PersonalDataActivity_ data = AppRun.start(PersonalDataActivity_.class);
        assertEquals("13300000002", AppRun.text(data, R.id.tv_phone));
        data.findViewById(R.id.layout_nickname).performClick();
        // The started intent is peeked, not consumed, so the same request can be handed back to
        // the data screen once the nickname screen finishes.
        Intent asked = shadowOf(data).peekNextStartedActivity();
        NicknameActivity_ nickname = AppRun.next(data, NicknameActivity_.class);
        nickname.findViewById(R.id.tv_conserve).performClick();
        // Saving with an empty field is refused with a toast.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        AppRun.type(nickname, R.id.et_nickname, "骑手小王");
        // the profile has not reached the phone's cache
        AppRun.cache().remove("user_info");
        nickname.findViewById(R.id.tv_conserve).performClick();
        AppRun.pass(Duration.ofMillis(500));
        // The data screen only shows the new nickname after it receives the nickname screen's
        // result code and intent.
        shadowOf(data).receiveResult(asked, shadowOf(nickname).getResultCode(), shadowOf(nickname).getResultIntent());
        assertEquals("骑手小王", AppRun.text(data, R.id.tv_nickname));

        // Writes a 60x60 JPEG into the public Pictures folder, so the picker has an image to list
        // at position 0.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.jpg"))) {
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        data.findViewById(R.id.layout_photo).performClick();
        Intent picking = shadowOf(data).peekNextStartedActivity();
        MultiImageSelectorActivity picker = AppRun.next(data, MultiImageSelectorActivity.class);
        // The picker's grid is found by type in its view tree; clicking item 0 selects the image
        // written above.
        android.widget.GridView grid = (android.widget.GridView) AppRun.find(picker.getWindow().getDecorView(), android.widget.GridView.class);
        grid.performItemClick(null, 0, 0);
        // Handing the picker's result back to the data screen starts the upload, which the toast
        // and the server's image URL then confirm.
        shadowOf(data).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRun.pass(Duration.ofMillis(500));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.server().account("13300000002").getImageUrl().startsWith(Server.SERVER.base() + "/images/"));
    }

    @Test
    public void aNewPhoneNumberShowsInTheCentre() {
        AppRun.readyToRide("13300000003");
        PersonalDataActivity_ data = AppRun.start(PersonalDataActivity_.class);
        data.findViewById(R.id.layout_phone).performClick();
        ChangePhoneActivity_ change = AppRun.next(data, ChangePhoneActivity_.class);
        AppRun.type(change, R.id.et_name, "张三");
        AppRun.type(change, R.id.et_idcard, "11010519491231002X");
        AppRun.type(change, R.id.et_phone, "13300000033");
        // Asks for an SMS code for the new number; the code is then read from the server's record
        // instead of a phone.
        change.findViewById(R.id.tv_verify).performClick();
        AppRun.pass(Duration.ofMillis(500));
        AppRun.type(change, R.id.et_code, AppRun.server().smsCode("13300000033"));
        change.findViewById(R.id.btn_sure).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(change.isFinishing());
        // After the change, the account is found under the new number.
        assertEquals("13300000033", AppRun.server().account("13300000033").getPhone());
        MyCenterActivity_ centre = AppRun.start(MyCenterActivity_.class);
        // The centre masks the middle of the number: 13300000033 keeps its first three and last
        // four digits and shows 133****0033.
        assertEquals("133****0033", AppRun.text(centre, R.id.tv_nickname));
    }

    @Test
    public void theRideHistoryListsARideAndOpensItsRoute() {
        AppRun.readyToRide("13300000004");
        standin.Bike bike = AppRun.server().bike("100000003");
        // The bike's stored GPS position is converted into the map's coordinate system, so it can
        // be compared with the marker drawn on the map.
        com.amap.api.maps.model.LatLng start = new com.amap.api.maps.CoordinateConverter(AppRun.app())
                .from(com.amap.api.maps.CoordinateConverter.CoordType.GPS)
                .coord(new com.amap.api.maps.model.LatLng(bike.getLatitude(), bike.getLongitude())).convert();
        // two pages and more of rides before it, which the list loads page by page as it is scrolled
        AppRun.pay("20", 1);
        for (int i = 0; i < 24; i++) {
            // 24 short rides on one bike come first, then one ride on 100000003, so the ride on
            // 100000003 is the newest and is expected at row 0.
            AppRun.ride("100000001", 1);
        }
        AppRun.ride("100000003", 12);
        MyRouteActivity_ routes = AppRun.start(MyRouteActivity_.class);
        RecyclerView list = routes.findViewById(R.id.rv_route);
        scrollToTheEnd(list);
        // 25 rows: the 24 earlier rides plus the last one, which is only reached once every page
        // has loaded.
        assertEquals(25, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
        list.scrollToPosition(0);
        AppRun.tapRow(list, 0);
        AppRun.pass(Duration.ofMillis(500));
        // The intent started by tapping row 0 is consumed here, and the detail screen is built
        // from it directly.
        Intent detail = shadowOf(routes).getNextStartedActivity();
        RouteDetailActivity route = Robolectric.buildActivity(RouteDetailActivity.class, detail).setup().get();
        // Gives the ride's trace one second to load before the bike number and the markers are
        // read.
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals("100000003", AppRun.text(route, R.id.tv_bikeno));
        MapView map = (MapView) AppRun.find(route.getWindow().getDecorView(), MapView.class);
        // the trace's start and end show on the map, zoomed out
        map.getMap().animateCamera(com.amap.api.maps.CameraUpdateFactory.zoomTo(13));
        AppRun.pass(Duration.ofMillis(100));
        assertTrue(map.getMap().getMapScreenMarkers().size() >= 2);
        // the stored GPS points are drawn in the map's own coordinates
        boolean atStart = false;
        for (com.amap.api.maps.model.Marker marker : map.getMap().getMapScreenMarkers()) {
            // calculateLineDistance returns metres, so the start marker must lie within 20 m of
            // the converted position.
            atStart |= "起点".equals(marker.getTitle()) && com.amap.api.maps.AMapUtils.calculateLineDistance(marker.getPosition(), start) < 20;
        }
        assertTrue(atStart);
    }

    @Test
    public void aFriendsCodeIsExchangedForACoupon() {
        AppRun.logIn("13300000005");
        // The inviter's code is fetched through the API directly, reading data.R1_Invitation from
        // the response.
        String code = (String) ((java.util.Map<?, ?>) AppRun.call("/home/User/getInvitation.html").get("data")).get("R1_Invitation");
        AppRun.logIn("13300000006");
        MyCouponActivity_ coupons = AppRun.start(MyCouponActivity_.class);
        coupons.findViewById(R.id.btn_exchange).performClick();
        // An empty code is refused with a toast before any exchange.
        assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
        AppRun.type(coupons, R.id.et_invitation, code);
        coupons.findViewById(R.id.btn_exchange).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        RecyclerView list = coupons.findViewById(R.id.rv_coupon);
        // The friend who exchanged the code now holds exactly one coupon.
        assertEquals(1, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());

        // twenty more friends use the code: the inviter's coupons, of more than two pages, load
        // page by page as the list is scrolled
        for (int i = 10; i < 30; i++) {
            // i runs from 10 to 29, giving 20 distinct numbers from 13300000110 to 13300000129;
            // each one logs in and exchanges the code.
            AppRun.logIn("133000001" + i);
            AppRun.call("/home/User/exchangeCoupon.html", "p2_Code", code);
        }
        AppRun.logIn("13300000005");
        RecyclerView all = AppRun.start(MyCouponActivity_.class).findViewById(R.id.rv_coupon);
        scrollToTheEnd(all);
        // 21 coupons for the inviter: one from the first friend plus one from each of the 20
        // friends in the loop.
        assertEquals(21, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) all.getAdapter()).getData().size());
    }

    @Test
    public void aUserWithoutADepositIsShownUnverifiedWithTheCredit() {
        AppRun.logIn("13300000009");
        // A user who has only logged in is shown as unverified, with a credit of 100.
        assertEquals("未认证 信用分100", AppRun.text(AppRun.start(MyCenterActivity_.class), R.id.tv_status));
    }

    @Test
    public void theCentresCreditLabelOpensTheCreditAndItsHistoryWithTheLapsedReservation() {
        AppRun.readyToRide("13300000007");
        AppRun.ride("100000001", 5);
        AppRun.call("/home/Lock/reserve.html", "p2_BikeNo", "100000002");
        // Moves the server's clock 20 minutes ahead so the reservation lapses; checkReserve then
        // makes the server record the lapse.
        Server.offset += 20 * 60_000L;
        AppRun.call("/home/Lock/checkReserve.html");
        MyCenterActivity_ centre = AppRun.start(MyCenterActivity_.class);
        // The lapse costs one point, so the credit goes from 100 to 99 for this verified user.
        assertEquals("已认证 信用分99", AppRun.text(centre, R.id.tv_status));
        assertTrue(centre.findViewById(R.id.tv_status).isShown());
        centre.findViewById(R.id.tv_status).performClick();
        CreditActivity_ credit = AppRun.next(centre, CreditActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        assertEquals("99", AppRun.text(credit, R.id.tv_total_score));
        credit.findViewById(R.id.tv_negative_record).performClick();
        CreditHistoryActivity_ negative = AppRun.next(credit, CreditHistoryActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        RecyclerView list = negative.findViewById(R.id.rv_credit_history);
        // The negative record list holds only the lapsed reservation.
        assertEquals(1, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());

        // the whole history, of more than two pages, loads page by page as it is scrolled
        AppRun.pay("20", 1);
        for (int i = 0; i < 20; i++) {
            AppRun.ride("100000001", 1);
        }
        credit.findViewById(R.id.btn_credit_history).performClick();
        CreditHistoryActivity_ history = AppRun.next(credit, CreditHistoryActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        RecyclerView all = history.findViewById(R.id.rv_credit_history);
        scrollToTheEnd(all);
        // 22 entries: the 20 rides in the loop plus the two entries recorded earlier in this test.
        assertEquals(22, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) all.getAdapter()).getData().size());
    }

    @Test
    public void aMessageOpensItsPageAndTheInvitationShowsTheCode() {
        AppRun.logIn("13300000008");
        MyMsgActivity_ messages = AppRun.start(MyMsgActivity_.class);
        AppRun.tapRow(messages.findViewById(R.id.rv_msg), 0);
        UserGuideActivity_ page = AppRun.next(messages, UserGuideActivity_.class);
        // Tapping the first message opens the guide screen, whose web view loads a URL carrying
        // the message's file parameter.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl().contains("file=msg_"));

        InviteFriendActivity_ invite = AppRun.start(InviteFriendActivity_.class);
        // The invitation screen shows the same code the server holds for the account.
        assertEquals(AppRun.server().account("13300000008").invitation, AppRun.text(invite, R.id.tv_invitation));
        invite.findViewById(R.id.iv_weixin).performClick();
        AppRun.pass(Duration.ofMillis(100));
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHandbookLeadsToTheQuestionsAndTheCentreToItsInstructions() {
        HandbookActivity_ handbook = AppRun.start(HandbookActivity_.class);
        handbook.findViewById(R.id.layout_allquestion).performClick();
        AppRun.next(handbook, AllQuestionActivity_.class);
        // The centre is built with page 1 and without a login; it lists three instruction rows and
        // offers the login button.
        MyCenterActivity_ centre = Robolectric.buildActivity(MyCenterActivity_.class, new Intent().putExtra("page", 1)).setup().get();
        RecyclerView explain = centre.findViewById(R.id.rv_explain);
        assertEquals(3, explain.getAdapter().getItemCount());
        assertTrue(centre.findViewById(R.id.btn_login).getVisibility() == android.view.View.VISIBLE);
    }
}
