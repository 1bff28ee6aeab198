/*
 * Lets the user pick an amount and a payment way, asks the server to create an order, and hands
 * the order info to the Alipay or WeChat SDK. The amounts are fetched once and kept in
 * Config.payItems for later visits in the same process. For Alipay, a background thread runs the
 * cashier and posts its answer to mHandler; on success, showResult has the server check the order
 * and opens PayResultActivity_. For WeChat, the order number is cached and the screen closes at
 * once.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.AlipayResultModel;
import com.obroro.piaoyang.model.CreateOrderModel;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.RechargeListModel;
import com.obroro.piaoyang.model.WXPayModel;
import com.obroro.piaoyang.pref.ACache;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.List;
import java.util.Map;

/**
 * Tops up the balance: one of the server's amounts, paid with Alipay or WeChat (pay type 1), then
 * the result screen, as the deposit is paid.
 */
@EActivity(R.layout.activity_recharge)
public class RechargeActivity extends BaseBackActivity {
    /**
     * The pay type sent with createOrder to mark the order as a top-up.
     */
    private static final int PAY_TYPE_RECHARGE = 1;

    @ViewById(R.id.rg_amount)
    RadioGroup mRgAmount;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;

    /**
     * Alipay stays chosen until the user taps the WeChat row; choose keeps this field and the two
     * check marks in step.
     */
    private String payWay = Config.AlIPAY;
    private String userId;
    /**
     * Set when the server creates an order and read by showResult, so only the latest order made
     * on this screen is checked.
     */
    private String orderNo;
    private ACache mACache;
    private IWXAPI api;
    /**
     * Alipay's answer comes from the pay thread as message 1, and is handled here on the main
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Other message codes are ignored; obj holds the map that payV2 returned.
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                // Only result status 9000 counts as paid. Any other status shows a failure toast,
                // and the order is not checked.
                if ("9000".equals(result.getResultStatus())) {
                    showResult();
                } else {
                    toast("支付失败");
                }
            }
        }
    };

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        // The cached user id, sent with every order and check request.
        userId = mACache.getAsString("user_id");
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_app_id));
        // Amounts already loaded in this process are reused without a request.
        if (Config.payItems != null) {
            showAmounts();
        } else {
            apiHelper.getRechargeAmounts(getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<RechargeListModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RechargeListModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        // "10000" is the server's success code. The integer list is copied into an
                        // int array in Config, so later visits skip this request.
                        if (data.code.equals("10000")) {
                            List<Integer> amounts = data.getData().getR1_Amounts();
                            Config.payItems = new int[amounts.size()];
                            for (int i = 0; i < amounts.size(); i++) {
                                Config.payItems[i] = amounts.get(i);
                            }
                            showAmounts();
                        } else {
                            // Otherwise the server's message is shown.
                            toast(data.codeMsg);
                        }
                    }
                }
            });
        }
    }

    private void showAmounts() {
        // Clears earlier buttons so a second call does not add the amounts twice.
        mRgAmount.removeAllViews();
        for (int amount : Config.payItems) {
            RadioButton button = new RadioButton(this);
            // RadioGroup tracks the checked button by view id, so each button needs its own
            // generated id.
            button.setId(View.generateViewId());
            // The amount is kept as the tag, and pay sends String.valueOf of it; for example, tag
            // 50 is sent as "50".
            button.setTag(amount);
            button.setText(amount + getString(R.string.yuan));
            mRgAmount.addView(button);
        }
        // The first amount is checked by default, so pay finds a checked button whenever there are
        // amounts.
        if (mRgAmount.getChildCount() > 0) {
            mRgAmount.check(mRgAmount.getChildAt(0).getId());
        }
    }

    @Override
    @Click({R.id.layout_alipay, R.id.layout_weixin, R.id.btn_pay})
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_alipay:
                choose(Config.AlIPAY);
                break;
            case R.id.layout_weixin:
                choose(Config.WXPAY);
                break;
            case R.id.btn_pay:
                pay();
                break;
            default:
                break;
        }
    }

    private void choose(String way) {
        payWay = way;
        mIvAlipay.setImageResource(Config.AlIPAY.equals(way) ? R.drawable.check_on : R.drawable.check_off);
        mIvWeixin.setImageResource(Config.WXPAY.equals(way) ? R.drawable.check_on : R.drawable.check_off);
    }

    private void pay() {
        // The checked id picks out the chosen button, whose tag holds the amount.
        View chosen = mRgAmount.findViewById(mRgAmount.getCheckedRadioButtonId());
        // The way is fixed when the request starts, so changing the choice while the order is
        // being created does not change how it is paid.
        final String way = payWay;
        apiHelper.createOrder(userId, String.valueOf(chosen.getTag()), PAY_TYPE_RECHARGE, way, "", getHttpUIDelegate(),
                getString(R.string.creating_order), new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            if (data.code.equals("10000")) {
                                // The order number is kept for showResult. For WeChat it also goes
                                // into the cache under Config.WX_ORDER_NO, because this screen
                                // finishes before WeChat answers.
                                orderNo = data.getData().getR2_OrderNo();
                                if (Config.WXPAY.equals(way)) {
                                    mACache.put(Config.WX_ORDER_NO, orderNo);
                                    wxpay(data.getData().getR1_OrderInfo());
                                } else {
                                    alipay(data.getData().getR1_OrderInfo());
                                }
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    private void wxpay(String orderInfo) {
        // The WeChat order info is JSON; a backslash before a single quote is removed before
        // parsing, so \'a\' becomes 'a'.
        WXPayModel wxpay = JSON.parseObject(orderInfo.replaceAll("\\\\'", "'"), WXPayModel.class);
        PayReq req = new PayReq();
        req.appId = wxpay.getAppid();
        req.partnerId = wxpay.getPartnerid();
        req.prepayId = wxpay.getPrepayid();
        // The fixed package value that WeChat app payment requests carry.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxpay.getNoncestr();
        req.timeStamp = wxpay.getTimestamp();
        req.sign = wxpay.getSign();
        // sendReq opens WeChat; this screen then closes, so mHandler and showResult never run for
        // a WeChat payment.
        api.sendReq(req);
        // WXPayEntryActivity shows the result of a WeChat payment
        finish();
    }

    /**
     * Alipay's cashier blocks, so it runs on its own thread; its answer goes to mHandler.
     */
    private void alipay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // what 1 is the code that mHandler checks for.
                Message msg = new Message();
                msg.what = 1;
                // payV2 blocks until the user leaves the cashier and returns the answer as a map;
                // true asks the SDK to show its loading view.
                msg.obj = new PayTask(RechargeActivity.this).payV2(orderInfo, true);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void showResult() {
        // Asks the server for the order's state by number. On success, the result screen gets the
        // order data under "orderInfo".
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), getString(R.string.in_query), new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null && data.code.equals("10000")) {
                    startActivity(new Intent(RechargeActivity.this, PayResultActivity_.class).putExtra("orderInfo", data.getData()));
                    // RESULT_OK tells the caller the top-up went through, and finishing means back
                    // does not return here.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }
}
