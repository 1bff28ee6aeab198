/*
 * Shows the price of a card purchase in a window anchored to the bottom-end corner and pays for it
 * by Alipay or WeChat Pay. initUi reads price, description and order id from the intent, and wires
 * the pay button only when a cached token and user id exist. A tap first creates a server order
 * through createOrder, which passes the returned order info to the chosen payment path. The WeChat
 * path sends a PayReq to the registered API. The Alipay path pays on a worker thread and posts the
 * result to the handler. The handler opens PayResultActivity and, on success, fetches the card
 * days to return them as this activity's result.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.AlipayResultModel;
import com.obroro.piaoyang.model.CardInfoModel;
import com.obroro.piaoyang.model.CreateOrderModel;
import com.obroro.piaoyang.model.WXPayModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * PayCardActivity
 * 需要微信支付、支付宝支付，判断结果后返回结果
 */
@EActivity(R.layout.activity_pay_card)
public class PayCardActivity extends BaseBackActivity {

    /**
     * keyResult shares the value "0" with keyPrice, but it is used on the intent sent to
     * PayResultActivity, not on the one this activity reads.
     */
    public static String keyPrice = "0"; // 价格
    public static String keyDescription = "1"; // 购买月卡
    public static String keyResult = "0"; // result intent
    public static String keyOrderId = "2";
    private IWXAPI api; // 微信支付api

    RadioGroup rgPayWay;
    View btPay;
    /**
     * Message.what for Alipay results posted from the worker thread. It is a final int with a
     * constant value, which lets the handler's switch use it as a case label.
     */
    final int whatOrderResult = 100;

    @Override
    public void onAttachedToWindow() {
        View view = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        // Moves the window to the bottom-end corner of the screen instead of its default position.
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        getWindowManager().updateViewLayout(view, lp);
    }

    @AfterViews
    void initUi() {
        // bind id
        initId();
        // regist pay api
        api = WXAPIFactory.createWXAPI(this, null);
        // The app id is registered here so that weChatPay can send requests through this API.
        api.registerApp(getString(R.string.weixin_app_id));

        // get price, description, orderId
        Intent intent = getIntent();
        // All three extras are needed. If any is missing, no price is shown and the pay button
        // gets no listener.
        if (intent.hasExtra(keyPrice) && intent.hasExtra(keyDescription) && intent.hasExtra(keyOrderId)) {
            final String price = intent.getStringExtra(keyPrice);
            String description = intent.getStringExtra(keyDescription);
            final String orderId = intent.getStringExtra(keyOrderId);
            // show price
            showPrice(description, getString(R.string.currency) + price);
            // if userToken is null, disable button.
            final ACache cache = ACache.get(this);
            String token = cache.getAsString("access_token");
            // Without a cached token or user id, the button is disabled and initUi returns before
            // a listener is set, so no order can be created.
            if (TextUtils.isEmpty(token)) {
                btPay.setEnabled(false);
                return;
            }
            // if userId is null, disable button.
            final String userId = cache.getAsString("user_id");
            if (TextUtils.isEmpty(userId)) {
                btPay.setEnabled(false);
                return;
            }
            // regist a click listener
            btPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first radio button picks Alipay. Any other checked button, or none (id
                    // -1), picks WeChat Pay.
                    if (rgPayWay.getCheckedRadioButtonId() == rgPayWay.getChildAt(0).getId()) {
                        aliPay(userId, orderId, price);
                    } else {
                        weChatPay(userId, orderId, price);
                    }
                }
            });
        }
    }


    void initId() {
        rgPayWay = (RadioGroup) findViewById(R.id.rb_method);
        // Preselects the first option, which the pay button's listener maps to Alipay.
        rgPayWay.check(rgPayWay.getChildAt(0).getId());
        btPay = this.findViewById(R.id.bt_pay_c);
    }


    /**
     * show price
     *
     * @param description like 购买月卡
     * @param price like ￥99.00
     */
    private void showPrice(String description, String price) {
        // If either part is empty, nothing is set and the TextView keeps its layout text.
        if (TextUtils.isEmpty(description) || TextUtils.isEmpty(price)) {
            return;
        }
        // With description "购买月卡" and price "￥99.00", the text is "购买月卡\n￥99.00", so m is 4 and n
        // is 11. The first four characters get the smaller dark styling. Indices 4 to 10, the
        // newline plus the price, get the larger red styling.
        SpannableString span = new SpannableString(description + "\n" + price);
        int m = description.length();
        int n = span.length();
        int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        span.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 13.44f)), 0, m, flag);
        span.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this, 19.2f)), m, n, flag);
        span.setSpan(new ScaleXSpan(0.941f), 0, m, flag);
        span.setSpan(new ScaleXSpan(0.959f), m, n, flag);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, m, flag);
        span.setSpan(new ForegroundColorSpan(Color.parseColor("#E72416")), m, n, flag);
        ((TextView) findViewById(R.id.tv_price)).setText(span);
    }

    /**
     * do weChat pay.  getOrder success -> do pay
     *
     * @param userId the userId
     * @param orderId the orderId
     * @param price the price
     */
    private void weChatPay(final String userId, final String orderId, String price) {
        createOrder(userId, orderId, price, "3", new IGetOrderSuccess() {
            @Override
            public void getOrderSuccess(String orderInfo, String orderNumber) {
                // The regex matches a backslash followed by a single quote and keeps only the
                // quote, so escaped quotes in the server's order string are unescaped before
                // fastjson parses it into WXPayModel.
                WXPayModel wxpay = JSON.parseObject(orderInfo.replaceAll("\\\\" + "'", "'"), WXPayModel.class);
                PayReq request = new PayReq();
                request.appId = wxpay.getAppid();
                request.partnerId = wxpay.getPartnerid();
                request.prepayId = wxpay.getPrepayid();
                // A fixed package value is sent with every request; the other fields are copied
                // straight from the server's order.
                request.packageValue = "Sign=WXPay";
                request.nonceStr = wxpay.getNoncestr();
                request.timeStamp = wxpay.getTimestamp();
                request.sign = wxpay.getSign();
                api.sendReq(request);
            }
        });
    }

    /**
     * alipay, paid in a background thread, the result is posted to handler
     *
     * @param userId the userId
     * @param orderId the orderId
     * @param price the price
     */
    private void aliPay(final String userId, final String orderId, final String price) {
        // payWay "1" marks Alipay, matching the "w" entry of the result bundle; weChatPay passes
        // "3".
        createOrder(userId, orderId, price, "1", new IGetOrderSuccess() {
            @Override
            public void getOrderSuccess(final String orderInfo, String outerOrderNo) {
                Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // payV2 returns only when the payment flow ends, which is why this runs on
                        // its own thread rather than the UI thread. The result map is wrapped in
                        // AlipayResultModel to read its status.
                        PayTask alipay = new PayTask(PayCardActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);
                        AlipayResultModel model = new AlipayResultModel(result);
                        // The message comes from the handler, so sendToTarget delivers it to
                        // handleMessage on the thread that created the handler: the UI thread,
                        // where this activity's fields are initialised.
                        Message msg = handler.obtainMessage(whatOrderResult);
                        Bundle bundle = new Bundle();
                        // Bundle keys read by PayResultActivity: u user, o order number, p price,
                        // w pay way ("1" Alipay), t pay type ("11" monthly card), r success flag.
                        bundle.putString("u", userId);
                        bundle.putString("o", outerOrderNo);
                        bundle.putString("p", price);
                        bundle.putString("w", "1");
                        bundle.putString("t", "11");
                        // Only status "9000" sets the success flag; any other status, including a
                        // missing one, records failure.
                        if ("9000".equals(model.getResultStatus())) {
                            bundle.putBoolean("r", true);
                        } else {
                            bundle.putBoolean("r", false);
                        }

                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                };
                // The pay button is still disabled from createOrder, so another tap cannot start a
                // second payment while this thread runs.
                Thread thread = new Thread(payRunnable);
                thread.start();
            }
        });
    }

    // receives the alipay result
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case whatOrderResult:
                    // startActivity to PayResultActivity
                    Bundle b = msg.getData();
                    startActivity(new Intent(PayCardActivity.this, PayResultActivity_.class)
                            .putExtra(keyResult, b));
                    // PayResultActivity has already been started with the bundle under keyResult.
                    // On success the card days are then fetched and returned by getCardInfo. On
                    // failure this activity ends with RESULT_CANCELED at once.
                    if (b.getBoolean("r")) {
                        // get card bag situation and return it
                        getCardInfo(b.getString("u"));
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Called from createOrder only when the server answers with code "10000". orderInfo is the
     * payment payload, and the second value is the server order number.
     */
    interface IGetOrderSuccess {
        void getOrderSuccess(String orderInfo, String outerOrderNo);
    }

    /**
     * Empty arguments return quietly with the button still enabled. After a request is sent, the
     * button stays disabled unless the order could not be made. orderId must be numeric or
     * parseInt throws.
     */
    void createOrder(String userId, String orderId, String price, String payWay, final IGetOrderSuccess callback) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(orderId)
                || TextUtils.isEmpty(payWay) || TextUtils.isEmpty(price)) {
            return;
        }
        btPay.setEnabled(false);
        // The fixed 11 matches the "t" value put into the Alipay result bundle.
        apiHelper.createOrder(userId, price, 11, payWay, Integer.parseInt(orderId), getHttpUIDelegate(),
                getString(R.string.creating_order), new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            // A failure code shows the server's message and re-enables the button
                            // so the user can retry. A failed HTTP response or a null body
                            // re-enables it without a message.
                            if ("10000".equals(data.code)) {
                                callback.getOrderSuccess(data.getData().getR1_OrderInfo(), data.getData().getR2_OrderNo());
                            } else {
                                toast(data.codeMsg);
                                btPay.setEnabled(true);
                            }
                        } else {
                            btPay.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * get card bag situation
     *
     * @param userId for the later
     */
    private void getCardInfo(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.getCardInfo(userId, getHttpUIDelegate(), "", new ApiCallback<CardInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, CardInfoModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null && "10000".equals(data.getCode())) {
                        // Status 1 returns the day count to the caller, and any other status ends
                        // with RESULT_CANCELED. If the computed days are zero or less, neither
                        // branch finishes and this screen stays open.
                        if (1 == data.getData().getStatus()) {
                            String endString = data.getData().getInfo().getCardend();
                            long start = System.currentTimeMillis() / 1000;
                            String startString = data.getData().getInfo().getCardstart();
                            // Same computation as in MyWalletActivity: whole days from the later
                            // of now and the card start to the card end. A non-numeric bound
                            // throws NumberFormatException.
                            if (start <= Long.parseLong(startString)) {
                                start = Long.parseLong(startString);
                            }
                            long end = Long.parseLong(endString);
                            int day = (int) ((end - start) / 3600 / 24);
                            if (day > 0) {
                                // The count travels under CardBagActivity.keyCardSituation, the
                                // key MyWalletActivity also reads from its card-bag result.
                                setResult(RESULT_OK, new Intent().putExtra(CardBagActivity.keyCardSituation, day));
                                finish();
                            }
                        } else {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }
            });
        }
    }

}
