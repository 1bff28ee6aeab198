/*
 * Takes a deposit payment for the amount cached under "foregift", letting the user choose one of
 * two payment options before paying. The pay button creates a server order of type 3, keeps its
 * order number, and hands the order string to either the WeChat SDK or the Alipay SDK. Alipay runs
 * on a worker thread and reports back through mHandler on the main thread, where a success status
 * triggers an order lookup that opens PayResultActivity_ and closes this screen. The WeChat
 * request is only sent from here, since nothing in this class receives its outcome. initUI must
 * run first, because it loads the user id and amount and registers the WeChat API that wxpay uses.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.AlipayResultModel;
import com.obroro.piaoyang.model.CreateOrderModel;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.WXPayModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 押金
 *
 */
@EActivity(R.layout.activity_cash_pledge)
public class CashPledgeActivity extends BaseActivity {

    /**
     * Shows the cached foregift string exactly as stored; it is set once in initUI and never
     * refreshed.
     */
    @ViewById(R.id.tv_price)
    TextView mTvPrice;

    /**
     * The two payment rows act as a radio pair driven by isChecked. Each row only flips the icons
     * when it is not already the selected one, so tapping the current choice again does nothing.
     */
    @Click({R.id.iv_back, R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_weixin:
                // isChecked true means the Alipay row is selected, so moving to WeChat swaps both
                // icons and clears the flag.
                if (isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_off);
                    mIvWeixin.setImageResource(R.drawable.check_on);
                    isChecked = false;
                }
                break;
            case R.id.layout_alipay:
                if (!isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_on);
                    mIvWeixin.setImageResource(R.drawable.check_off);
                    isChecked = true;
                }
                break;
            case R.id.btn_pay:
                payCashPledge(getPayment());
                break;
            default:
                break;
        }
    }

    /**
     * Check icons for the two options; only onClick changes them.
     */
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;

    /**
     * Selected payment option: true means Alipay (payment "1"), and the initial false means WeChat
     * (payment "3").
     */
    public boolean isChecked = false;

    private ACache mACache;
    private String userId;
    private String foregift;
    /**
     * Set from the createOrder response and read later by getOrderInfo, so the lookup always
     * refers to the most recently created order.
     */
    private String orderNo;

    /**
     * Reads user_id and foregift from the cache, then creates and registers the WeChat API with
     * the app id resource. The registration must happen before wxpay can send a request.
     */
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");

        StatusUtil.setStatus(this, "#FFFFFF", true);

        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_app_id));

        mTvPrice.setText(foregift);
    }

    /**
     * 获取支付类型
     */
    private String getPayment() {
        // Maps the selection to the payment code sent to the server and tested in payCashPledge,
        // for example isChecked false gives "3", the WeChat branch.
        return isChecked ? "1" : "3";
    }

    private IWXAPI api;

    /**
     * 查询订单信息
     */
    private void getOrderInfo() {
        // Runs only after Alipay reports success. On response code "10000" it forwards the
        // returned order data to PayResultActivity_ and finishes this screen; otherwise the screen
        // stays open.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    Intent intent = new Intent(CashPledgeActivity.this, PayResultActivity_.class);
                    intent.putExtra("orderInfo", data.getData());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void payCashPledge(final String payType) {
        // The order is created for the cached foregift amount with order type 3, and paid through
        // the method it was made for.
        apiHelper.createOrder(userId, foregift, 3, payType, "", getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                super.onApiCallback(response, data);
                // orderNo is stored before branching so the later Alipay success path can look the
                // order up. The WeChat branch also caches the order number under "wx_order_no",
                // because no code in this class follows up on a WeChat payment.
                if (response.isSuccessful() && data.code.equals("10000")) {
                    orderNo = data.getData().getR2_OrderNo();
                    if (payType.equals("3")) {
                        mACache.put("wx_order_no", data.getData().getR2_OrderNo());
                        wxpay(data.getData().getR1_OrderInfo());
                    }
                    if (payType.equals("1")) {
                        alipay(data.getData().getR1_OrderInfo());
                    }
                }
            }
        });
    }

    private void wxpay(String wxResultJson) {

        // The pattern matches a backslash followed by a single quote and replaces it with a bare
        // quote, so the order string is unescaped before fastjson parses it. For example,
        // \'appid\' becomes 'appid'.
        wxResultJson = wxResultJson.replaceAll("\\\\'", "'");
        WXPayModel wxpay = JSON.parseObject(wxResultJson, WXPayModel.class);

        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId = wxpay.getPrepayid();
        // The package value is a fixed constant; every other field of the request comes from the
        // parsed server response.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = wxpay.getNoncestr();
        request.timeStamp = wxpay.getTimestamp();
        request.sign = wxpay.getSign();
        api.sendReq(request);

    }

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there. This lets the worker thread's Alipay result drive toasts and activity starts safely
     * on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    AlipayResultModel alipayResultModel = new AlipayResultModel((Map<String, String>) msg.obj);
                    // The return value of getResult is discarded; only the result status decides
                    // the outcome.
                    alipayResultModel.getResult();
                    String resultStatus = alipayResultModel.getResultStatus();
                    Log.i("Debug", "resultStatus:" + resultStatus);
                    // Only status "9000" leads to the server-side order check; any other status
                    // shows a payment-failure toast.
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();
                    } else {
                        toast("支付失败");
                    }
                    break;

            }
        }
    };

    /**
     * @param orderInfo 支付宝Sdk完成支付，返回结果，并显示
     */
    private void alipay(final String orderInfo) {

        // payV2 blocks until the Alipay flow ends, so it runs off the main thread; true asks the
        // SDK to show its loading indicator. The result map is posted to mHandler with what = 1,
        // which is the only case the handler handles.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {

                PayTask alipay = new PayTask(CashPledgeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // A new thread is started on every pay attempt; none is reused or joined.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
