/*
 * Tests the wallet's payment flows: the deposit paid by Alipay or WeChat, a balance recharge, a
 * ride-card purchase, a recharge refused while riding, and a deposit refund followed by its
 * cancellation. Tests without PaidBilling see every payment answered as failed and the account
 * status unchanged. Tests configured with the PaidBilling shadow see the payment succeed and
 * follow the result screen onward. After each pay click, awaitCashier waits until the paying
 * screen has started another screen or shown a toast. Results travel between screens only when the
 * test hands them back with receiveResult.
 */
package com.obroro.piaoyang.controller.wallet;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.controller.my.DepositActivity_;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.PaidBilling;
import com.obroro.piaoyang.support.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Before
    public void setUp() {
        AppRun.newRun();
    }



    /** Alipay's cashier takes its time; its answer comes on a thread of its own */
    static void awaitCashier(Activity screen) {
        // The first pause lets the pay request go out; Server.await then blocks until the
        // cashier's answer has led to a started screen or a toast.
        AppRun.pass(Duration.ofMillis(500));
        com.obroro.piaoyang.support.Server.await(() -> shadowOf(screen).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        // A second pause lets the screen finish handling the cashier's answer before the test
        // asserts.
        AppRun.pass(Duration.ofMillis(500));
    }

    @Test
    public void theDepositIsAnsweredUnpaidByTheBillingStandIn() {
        AppRun.logIn("13400000001");
        DepositActivity_ deposit = AppRun.start(DepositActivity_.class);
        // The deposit screen shows the price of 199 before paying.
        assertEquals("199", AppRun.text(deposit, R.id.tv_price));
        deposit.findViewById(R.id.btn_pay).performClick();
        awaitCashier(deposit);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // After a failed payment, the account status stays at 1.
        assertEquals("1", AppRun.server().account("13400000001").status());
    }

    @Test
    public void aWeChatDepositIsAnsweredUnpaidThroughThePayEntryScreen() {
        AppRun.logIn("13400000007");
        CashPledgeActivity_ pledge = AppRun.start(CashPledgeActivity_.class);
        pledge.findViewById(R.id.btn_pay).performClick();
        AppRun.pass(Duration.ofMillis(500));
        // The WeChat path is started from the application context, not from the pledge screen, so
        // the intent is read from the app's shadow.
        Intent answer = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(com.obroro.piaoyang.wxapi.WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The pay entry screen is built from that intent and shows the failed result itself.
        com.obroro.piaoyang.wxapi.WXPayEntryActivity entry = Robolectric.buildActivity(com.obroro.piaoyang.wxapi.WXPayEntryActivity.class, answer).setup().get();
        assertEquals("支付失败", AppRun.text(entry, R.id.tv_payresult));
        assertEquals("1", AppRun.server().account("13400000007").status());
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.alipay.sdk")
    public void aPaidDepositShowsItsResultAndLeadsToTheIdentity() {
        AppRun.logIn("13400000002");
        DepositActivity_ deposit = AppRun.start(DepositActivity_.class);
        deposit.findViewById(R.id.btn_pay).performClick();
        awaitCashier(deposit);
        PayResultActivity_ result = AppRun.next(deposit, PayResultActivity_.class);
        assertEquals("支付宝", AppRun.text(result, R.id.tv_payment));
        assertEquals("¥199", AppRun.text(result, R.id.tv_amount));
        assertEquals("押金支付", AppRun.text(result, R.id.tv_type));
        // A paid deposit moves the account status to 2, and confirming the result screen leads on
        // to identity verification.
        assertEquals("2", AppRun.server().account("13400000002").status());
        result.findViewById(R.id.btn_confirm).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertEquals(com.obroro.piaoyang.controller.my.IdentityVerifyActivity_.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.alipay.sdk")
    public void aRechargeRaisesTheBalance() {
        AppRun.readyToRide("13400000003");
        BalanceActivity_ balance = AppRun.start(BalanceActivity_.class);
        // readyToRide leaves a balance of 20; startsWith checks only the leading amount and
        // ignores any text after it.
        assertTrue(AppRun.text(balance, R.id.tv_balance_value).startsWith("20.00"));
        balance.findViewById(R.id.balance_pay).performClick();
        Intent asked = shadowOf(balance).peekNextStartedActivity();
        RechargeActivity_ recharge = AppRun.next(balance, RechargeActivity_.class);
        recharge.findViewById(R.id.btn_pay).performClick();
        awaitCashier(recharge);
        PayResultActivity_ result = AppRun.next(recharge, PayResultActivity_.class);
        // The recharge screen's preset amount is 10.
        assertEquals("¥10", AppRun.text(result, R.id.tv_amount));
        assertEquals("充值", AppRun.text(result, R.id.tv_type));
        // 20 + 10 = 30, compared with compareTo so the BigDecimal's scale does not matter.
        assertEquals(0, new BigDecimal("30").compareTo(AppRun.server().account("13400000003").getBalance()));
        // Handing RESULT_OK back, without an intent, makes the balance screen reload the balance
        // to 30.00.
        shadowOf(balance).receiveResult(asked, Activity.RESULT_OK, null);
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(AppRun.text(balance, R.id.tv_balance_value).startsWith("30.00"));
        // the records: the deposit, the first top-up and this one
        balance.findViewById(R.id.tv_detail).performClick();
        WalletDetailActivity_ records = AppRun.next(balance, WalletDetailActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        RecyclerView list = records.findViewById(R.id.rv_detail);
        assertEquals(3, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
    }

    @Test
    public void aRechargeWhileRidingIsRefused() throws Exception {
        AppRun.readyToRide("13400000004");
        // The phone is placed at a known position before the home screen starts and the bike is
        // scanned.
        AppRun.placePhone(AppRun.LATITUDE, AppRun.LONGITUDE);
        MainActivity_ home = AppRun.startHome();
        AppRun.scan(home, "http://app.example/scan?&deviceid=100000004");
        // Closes the dialog that opens after the scan with its cancel button; the next three
        // seconds let the ride get under way.
        AppRun.dialogWith(R.id.btn_canceld).findViewById(R.id.btn_canceld).performClick();
        AppRun.pass(Duration.ofSeconds(3));
        BalanceActivity_ balance = AppRun.start(BalanceActivity_.class);
        // The test waits until the recharge button is enabled, so the click below is not lost on a
        // screen still loading.
        Server.await(() -> balance.findViewById(R.id.balance_pay).isEnabled());
        // Clears earlier toasts, so the assertion sees only the toast produced by this click.
        ShadowToast.reset();
        balance.findViewById(R.id.balance_pay).performClick();
        assertEquals("骑行中不能充值", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = PaidBilling.class, instrumentedPackages = "com.alipay.sdk")
    public void aRideCardIsBoughtAndItsDaysComeBackToTheWallet() {
        AppRun.readyToRide("13400000005");
        MyWalletActivity_ wallet = AppRun.start(MyWalletActivity_.class);
        assertEquals("20.00元", AppRun.text(wallet, R.id.tv_balance));
        wallet.findViewById(R.id.layout_card_bag).performClick();
        Intent askedBag = shadowOf(wallet).peekNextStartedActivity();
        CardBagActivity_ bag = AppRun.next(wallet, CardBagActivity_.class);
        bag.findViewById(R.id.card_situation).performClick();
        Intent askedBuy = shadowOf(bag).peekNextStartedActivity();
        BuyCardActivity_ buy = AppRun.next(bag, BuyCardActivity_.class);
        RecyclerView cards = buy.findViewById(R.id.rv_buy_card);
        // Measuring and laying out the list creates its view holders; without them
        // findViewHolderForAdapterPosition would return null.
        cards.measure(0, 0);
        cards.layout(0, 0, 720, 1280);
        assertEquals(4, cards.getAdapter().getItemCount());
        // Buys the first of the four cards.
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent askedPay = shadowOf(buy).peekNextStartedActivity();
        PayCardActivity_ pay = AppRun.next(buy, PayCardActivity_.class);
        // The server's clock runs ten minutes ahead, so the card starts in the phone's future and
        // a screen that reads the card counts its whole days from the card's start: 30, whatever
        // second it reads at.
        Server.offset += 10 * 60_000L;
        pay.findViewById(R.id.bt_pay_c).performClick();
        awaitCashier(pay);
        Intent askedResult = shadowOf(pay).peekNextStartedActivity();
        PayResultActivity_ result = AppRun.next(pay, PayResultActivity_.class);
        AppRun.pass(Duration.ofMillis(500));
        // The first card costs 15.00.
        assertEquals("¥15.00", AppRun.text(result, R.id.tv_amount));
        assertEquals("月卡", AppRun.text(result, R.id.tv_type));
        result.findViewById(R.id.btn_confirm).performClick();
        // Confirming the result screen sets RESULT_OK, which starts the chain of results below.
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());

        // each screen hands the card's days back to the one that opened it
        shadowOf(pay).receiveResult(askedResult, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        AppRun.pass(Duration.ofMillis(500));
        shadowOf(buy).receiveResult(askedPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        shadowOf(bag).receiveResult(askedBuy, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        AppRun.pass(Duration.ofMillis(500));
        // The bag shows the 30 days counted from the card's start, as the clock offset above
        // arranges.
        assertEquals("剩余30天", AppRun.text(bag, R.id.card_status));
        // Going back from the bag sets its result, which the wallet then receives and shows.
        bag.onBackPressed();
        shadowOf(wallet).receiveResult(askedBag, shadowOf(bag).getResultCode(), shadowOf(bag).getResultIntent());
        assertEquals("剩余30天", AppRun.text(wallet, R.id.tv_card_bag));
    }

    @Test
    public void theDepositIsRefundedAndTheRefundCancelled() {
        // opened logged out, the screen asks for the login and then shows the deposit
        DepositDetailActivity_ detail = AppRun.start(DepositDetailActivity_.class);
        // The same button first asks for the login and, once the deposit is shown, offers the
        // refund.
        Button button = detail.findViewById(R.id.bt_pay_d);
        button.performClick();
        AppRun.pass(Duration.ofMillis(100));
        // Consumes the login intent the button started; the test then prepares a logged-in, ready
        // account and answers that intent with RESULT_OK.
        Intent login = shadowOf(detail).getNextStartedActivity();
        AppRun.readyToRide("13400000006");
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, new Intent());
        AppRun.pass(Duration.ofMillis(500));
        // The deposit of 199 is shown once the login result has arrived.
        assertTrue(AppRun.text(detail, R.id.deposit_text).startsWith("199"));
        assertEquals("退押金", button.getText().toString());
        button.performClick();
        AppRun.pass(Duration.ofMillis(500));
        AppRun.dialogWith(R.id.btn_confirmd).findViewById(R.id.btn_confirmd).performClick();
        AppRun.pass(Duration.ofMillis(500));
        // Confirming the refund dialog sets the account's refund type to 2 and opens the refund
        // screen.
        assertEquals("2", AppRun.server().account("13400000006").getRefundType());
        Intent asked = shadowOf(detail).peekNextStartedActivity();
        RefundActivity_ refund = AppRun.next(detail, RefundActivity_.class);
        refund.findViewById(R.id.btn_cancel_refund).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(refund.isFinishing());
        // Cancelling the refund finishes the refund screen and puts the account status back to 3.
        assertEquals("3", AppRun.server().account("13400000006").status());
        shadowOf(detail).receiveResult(asked, shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        // After receiving the refund screen's result, the detail screen still offers the refund
        // and shows the deposit.
        assertEquals("退押金", button.getText().toString());
        assertFalse(AppRun.text(detail, R.id.deposit_text).isEmpty());
    }
}
