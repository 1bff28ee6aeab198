/*
 * Fills a wallet screen with balance, deposit, coupon count and remaining card days, and routes
 * taps on four rows to the matching detail screens. Login state, deposit and coupon count come
 * from ACache. Balance and deposit come either from a status object passed in the intent or from
 * getUserStatus. Card days come from getCardInfo. initId must run before any show method, because
 * those write into the TextViews it looks up. The card bag screen is started for a result, and
 * onActivityResult refreshes the card text from what it returns.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.my.MyCouponActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.CardInfoModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * MyWalletActivity
 * a activity for user to show or check something about money.
 */
@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseBackActivity {

    /**
     * Each entry is set as the tag of one row in initOnclick and matched again in onClick. Index 0
     * is balance, 1 coupons, 2 card bag and 3 deposit. Both sides read this array, so changing a
     * string here keeps them in step.
     */
    String[] tag = {"balance", "coupon", "card_bag", "deposit"};
    TextView tvBalance, tvCouponSize, tvCardBag, tvDeposit;
    /**
     * Request code used by goToCardBag; onActivityResult only reads results whose code equals it.
     */
    int requestCardSituation = 0;
    String token;
    String userId;
    String depositValue; //押金
    /**
     * Remaining card days from the last successful getCardInfo. -1 means none is known yet, and
     * goToCardBag forwards the value only when it is above zero.
     */
    int day = -1;

    @AfterViews
    void initUi() {
        // bind id
        initId();
        // bind onclick
        initOnclick();
        ACache cache = ACache.get(this);
        // token & userId
        token = cache.getAsString("access_token");
        // user_id is read only when a token exists, so checkLogin is false whenever either value
        // is missing from the cache.
        if (!TextUtils.isEmpty(token)) {
            userId = cache.getAsString("user_id");
        }
        // A logged-in user gets the cached "foregift" text. Otherwise "0" is used, so a status
        // passed in the intent can still show a deposit value.
        if (checkLogin()) {
            depositValue = cache.getAsString("foregift");
        } else {
            depositValue = "0";
        }
        // get balance,deposit
        Intent intent = getIntent();
        // A caller may hand over an already fetched status under extra "0", which skips the
        // network request. Without it, the status is requested only when logged in, so a
        // logged-out user sees neither balance nor deposit filled.
        if (intent.hasExtra("0")) {
            UserStatusModel.Data data = (UserStatusModel.Data) intent.getSerializableExtra("0");
            // show balance
            showMoney(data.getR3_Balance());
            // show deposit
            showDeposit(data.getR1_Status(), depositValue);
        } else {
            if (checkLogin()) {
                getUserStatus();
            }
        }

        if (checkLogin()) {
            // get cached couponSize
            String couponSize = cache.getAsString("coupon_size");
            showCouponCount(couponSize);
        }
        // A non-empty userId implies a token was present, so this guard matches the login check
        // for the card request.
        if (!TextUtils.isEmpty(userId))
            // request api cardBag
            getCardInfo(userId);
    }


    private void initOnclick() {
        View view = findViewById(R.id.layout_balance);
        view.setOnClickListener(this);
        view.setTag(tag[0]);
        view = findViewById(R.id.layout_coupon);
        view.setOnClickListener(this);
        view.setTag(tag[1]);
        view = findViewById(R.id.layout_card_bag);
        view.setOnClickListener(this);
        view.setTag(tag[2]);
        view = findViewById(R.id.layout_deposit);
        view.setOnClickListener(this);
        view.setTag(tag[3]);
    }

    private void initId() {
        tvBalance = (TextView) findViewById(R.id.tv_balance);
        tvCouponSize = (TextView) findViewById(R.id.tv_coupon_count);
        tvCardBag = (TextView) findViewById(R.id.tv_card_bag);
        tvDeposit = (TextView) findViewById(R.id.deposit_amount);
    }

    /**
     * 状态为1时不显示，其他情况显示押金
     *
     * @param r1Status 状态
     * @param deposit  文案需要的数据
     */
    private void showDeposit(String r1Status, String deposit) {
        // r1Status must not be null, since a switch on a null String throws NullPointerException.
        // Status "1" leaves the deposit view as laid out. Any other status with deposit "99" shows
        // "99" followed by the yuan text.
        switch (r1Status) {
            case "1":
                break;
            default:
                if (!TextUtils.isEmpty(deposit)) {
                    tvDeposit.setText(deposit);
                    tvDeposit.append(getString(R.string.yuan));
                }
                break;
        }
    }

    /**
     * needs check string
     *
     * @param r2_money from api
     */
    private void showMoney(String r2_money) {
        // Null or empty input leaves the view with its layout text. The same holds for
        // showCouponCount.
        if (!TextUtils.isEmpty(r2_money)) {
            tvBalance.setText(r2_money);
            tvBalance.append(getString(R.string.yuan));
        }
    }

    /**
     * needs check string
     *
     * @param totalCount from api or cache
     */
    private void showCouponCount(String totalCount) {
        if (!TextUtils.isEmpty(totalCount)) {
            tvCouponSize.setText(totalCount);
            tvCouponSize.append(getString(R.string.piece));
        }
    }

    /**
     * when open Activity or pay card
     *
     * @param day from api
     */
    void showCardBag(int day) {
        String ride = getString(R.string.card_ride);
        // String.replace swaps every "*" in the card_ride text, so with day 3 each "*" becomes
        // "3".
        tvCardBag.setText(ride.replace("*", String.valueOf(day)));
    }

    boolean checkLogin() {
        return !(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only card-bag results that carry data are read. A missing extra, or a day count of zero
        // or less, leaves the shown text unchanged.
        if (requestCode == requestCardSituation && data != null) {
            if (data.hasExtra(CardBagActivity.keyCardSituation)) {
                int day = data.getIntExtra(CardBagActivity.keyCardSituation, 0);
                if (day > 0) {
                    showCardBag(day);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The tag was set as a String in initOnclick. A view without a tag yields null, which
        // TextUtils.isEmpty treats as empty, so nothing is started.
        String tagS = (String) v.getTag();
        if (!TextUtils.isEmpty(tagS)) {
            if (tagS.equals(tag[0])) {
                goToBalance();
            } else if (tagS.equals(tag[1])) {
                goToCoupon();
            } else if (tagS.equals(tag[2])) {
                goToCardBag();
            } else if (tagS.equals(tag[3])) {
                goToDepositDetail();
            }
        }
    }

    private void goToDepositDetail() {
        startActivity(new Intent(this, DepositDetailActivity_.class));
    }

    private void goToCardBag() {
        Intent intent = new Intent(this, CardBagActivity_.class);
        // CardBagActivity gets the day extra only after getCardInfo has produced a positive count.
        if (day > 0) {
            intent.putExtra(CardBagActivity.keyCardSituation, day);
        }
        startActivityForResult(intent, requestCardSituation);
    }

    private void goToCoupon() {
        startActivity(new Intent(this, MyCouponActivity_.class));
    }

    private void goToBalance() {
        startActivity(new Intent(this, BalanceActivity_.class));
    }


    /**
     * Get the status information of the passenger
     */
    private void getUserStatus() {
        // Called only when no status came in the intent. depositValue is already set in initUi
        // before this runs, and the callback reads it.
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.loading),
                new ApiCallback<UserStatusModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                        super.onApiCallback(response, data);
                        // "10000" is the success code this API returns. Like the intent path,
                        // this path feeds getR1_Status into showDeposit.
                        if (response.isSuccessful() && data != null && "10000".equals(data.code)) {
                            // show balance
                            showMoney(data.getData().getR3_Balance());
                            // show deposit
                            showDeposit(data.getData().getR1_Status(), depositValue);
                        }
                    }
                });
    }


    /**
     * get card bag situation
     *
     * @param userId for the later
     */
    void getCardInfo(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.getCardInfo(userId, getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<CardInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, CardInfoModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null && "10000".equals(data.getCode())) {
                        // Only status 1 is handled; any other status leaves the card text as laid
                        // out.
                        if (1 == data.getData().getStatus()) {
                            CardInfoModel.DataBean bean = data.getData();
                            String endString = bean.getInfo().getCardend();
                            // Card bounds are Unix seconds, so the current time is divided by 1000
                            // to match. cardstart and cardend must be numeric strings, or
                            // Long.parseLong throws NumberFormatException.
                            long start = System.currentTimeMillis() / 1000;
                            String startString = bean.getInfo().getCardstart();
                            // Counting starts from the later of now and the card start, so a card
                            // that has not begun yet counts its full span.
                            if (start <= Long.parseLong(startString)) {
                                start = Long.parseLong(startString);
                            }
                            long end = Long.parseLong(endString);
                            // Integer division truncates. With start 1000 and end 260200 the span
                            // is 259200 s, which gives 72 hours and then 3 days. A span of 86399 s
                            // gives 0, and nothing is shown.
                            int day = (int) ((end - start) / 3600 / 24);
                            if (day > 0) {
                                // Stored on the field so a later tap on the card row forwards it
                                // to CardBagActivity.
                                MyWalletActivity.this.day = day;
                                showCardBag(day);
                            }

                        }
                    }
                }
            });
        }
    }


}
