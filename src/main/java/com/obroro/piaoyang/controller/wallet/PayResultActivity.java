/*
 * Shows the outcome of a payment: method, amount, type, time and a success or failure icon. initUI
 * takes its data either from an order object under "orderInfo" or from the bundle PayCardActivity
 * builds under keyResult. For a bundle reporting success, it confirms with the server through
 * checkOrder before showing success. The pay type then decides where the confirm button, back icon
 * and back key lead: to the wallet for recharge, to a status lookup for deposit, and back with a
 * result for the card. result holds the confirmed outcome that the card path returns.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.my.IdentityVerifyActivity_;
import com.obroro.piaoyang.controller.my.VerifyFinishActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 支付结果页面
 */
@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity {

    @ViewById(R.id.tv_amount)
    TextView mTvAmount;
    @ViewById(R.id.tv_paytime)
    TextView mTvPayTime;
    @ViewById(R.id.tv_payment)
    TextView mTvPayment;
    @ViewById(R.id.tv_type)
    TextView mTvType;
    /**
     * Looked up in initUI before any request is made, because showPayFailed and showPaySuccess
     * both set its image.
     */
    ImageView payIcon;
    private ACache mACache;
    private String userId;
    /**
     * Read by onClick and dispatchKeyEvent. It stays null when the intent carries neither
     * supported extra.
     */
    private String payType;
    /**
     * The outcome the card path returns on exit. It starts false and becomes true only in
     * showPaySuccess.
     */
    boolean result;
    private String logPath = " PayResultActivity  ";

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        payIcon = (ImageView) findViewById(R.id.iv_pay);
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        Intent intent = getIntent();
        String payWay;
        String payMoney;
        long payTime;
        if (intent.hasExtra("orderInfo")) { // 充值、押金
            OrderInfoModel.Data orderInfo = (OrderInfoModel.Data) getIntent()
                    .getSerializableExtra("orderInfo");
            payWay = orderInfo.getP1_Payment();
            payMoney = orderInfo.getP2_Amount();
            payType = orderInfo.getP3_PayType();
            // The pay time is in seconds and Date needs milliseconds, so 1700 becomes 1700000. A
            // non-numeric value throws NumberFormatException.
            payTime = Long.parseLong(orderInfo.getP4_PayTime()) * 1000;
        } else if (intent.hasExtra(PayCardActivity.keyResult)) { // 月卡支付
            result = false;
            Bundle bundle = intent.getBundleExtra(PayCardActivity.keyResult);
            payWay = bundle.getString("w");
            payMoney = bundle.getString("p");
            payType = bundle.getString("t");
            // The bundle built in PayCardActivity.aliPay puts no "pt", so the default "0" applies
            // and the time shown is now.
            String pt = bundle.getString("pt", "0");
            if ("0".equals(pt)) {
                payTime = System.currentTimeMillis();
            } else {
                payTime = Long.parseLong(pt) * 1000;
            }
            String orderNo = bundle.getString("o"); // 订单号
            // A reported success is confirmed by checkOrder before the icon changes. A reported
            // failure shows the failed icon at once.
            if (bundle.getBoolean("r")) { // 成功，查询订单
                checkOrder(userId, orderNo);
            } else { // 失败
                showPayFailed();
            }
        } else {
            // 缺少参数
            return;
        }
        // An unknown pay way or type leaves those TextViews with their layout text.
        if ("1".equals(payWay)) {
            // 支付宝
            mTvPayment.setText("支付宝");
        } else if ("3".equals(payWay)) {
            // 微信
            mTvPayment.setText("微信");
        }
        mTvAmount.setText("¥" + payMoney);
        if ("1".equals(payType)) {
            // 充值
            mTvType.setText("充值");
        } else if ("3".equals(payType)) {
            // 押金
            mTvType.setText("押金支付");
        } else if ("11".equals(payType)) {
            // 月卡
            mTvType.setText("月卡");
        } else if ("7".equals(payType)) {
            // 领养单车
            mTvType.setText("领养单车");
        }
        // The time is formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = sdf.format(new Date(payTime));
        mTvPayTime.setText(str);
    }

    /**
     * 向服务器发送订单查询请求
     *
     * @param userId userId
     * @param orderNo 订单号
     */
    private void checkOrder(String userId, String orderNo) {
        // With no user id or order number no query is sent, so the icon keeps its layout image and
        // result stays false.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(orderNo)) {
            return;
        }
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(),
                getString(R.string.in_query), new ApiCallback<OrderInfoModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                        super.onApiCallback(response, data);
                        // An unsuccessful HTTP response or a null body changes nothing on screen.
                        if (response.isSuccessful() && data != null) {
                            if ("10000".equals(data.code)) { // 成功，有订单数据才算支付成功
                                if (data.getData() == null) {
                                    showPayFailed();
                                } else {
                                    showPaySuccess();
                                }
                            } else { // 失败
                                toast(data.codeMsg);
                                showPayFailed();
                            }
                        }
                    }
                });
    }

    private void showPayFailed() {
        toast("支付失败");
        result = false;
        payIcon.setImageResource(R.drawable.pay_fail);
    }

    private void showPaySuccess() {
        toast("支付成功");
        result = true;
        payIcon.setImageResource(R.drawable.pay_success);
    }


    @Click({R.id.iv_back, R.id.btn_confirm})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.btn_confirm:
                // Recharge clears the stack back to the wallet screen. Deposit waits for
                // getUserStatus to pick the next screen. Card returns a result. Any other type
                // does nothing here.
                if ("1".equals(payType)) { //如果是充值 点击返回 或者 确认 跳到钱包界面
                    final Intent intent = new Intent(PayResultActivity.this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if ("3".equals(payType)) {
                    // 如果是押金 跳到后续
                    getUserStatus(userId);
                } else if ("11".equals(payType)) {
                    Log.e("mTag", logPath + payType);
                    // 如果是月卡
                    if (result) {
                        setResult(RESULT_OK);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                }
                break;
        }
    }

    /**
     * Get the status information of the passenger
     */
    private void getUserStatus(String userId) {
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.in_query),
                new ApiCallback<UserStatusModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response,
                                                 UserStatusModel data) {
                        super.onApiCallback(response, data);
                        // Only statuses "3" and "2" move on. Each caches the status under key "0"
                        // and opens its target with FLAG_ACTIVITY_CLEAR_TOP. Any other status
                        // leaves this screen open.
                        if (response.isSuccessful() && data != null && data.code.equals("10000")) {
                            if (data.getData().getR1_Status().equals("3")) {
                                mACache.put("0", "3");
                                Intent intent = new Intent(PayResultActivity.this,
                                        VerifyFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                            if (data.getData().getR1_Status().equals("2")) {
                                mACache.put("0", "2");
                                Intent intent = new Intent(PayResultActivity.this,
                                        IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                });
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's down event is handled here; every other event goes to the default
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // With no pay type the screen just closes. For "11" or any other non-null type besides
            // "1" and "3", the press is consumed and nothing else happens, so the card path is
            // left through the confirm or back views.
            if (payType != null) {
                if (payType.equals("1")) {
                    //如果是充值 点击返回 跳到钱包界面
                    final Intent intent = new Intent(PayResultActivity.this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                if (payType.equals("3")) {
                    // 如果是押金 跳到后续
                    getUserStatus(userId);
                }
            } else {
                finish();
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        // Returning true marks the back-down event as consumed, so the default back handling does
        // not also run.
        return true;
    }
}
