/*
 * Lets the user pay the deposit amount cached under "foregift", choosing between Alipay (the
 * default) and WeChat Pay, and then confirms the payment with the server. initUI has to run before
 * any click, because it loads userId and foregift from ACache and registers the WeChat api. The
 * pay button calls createOrder. A successful response stores orderNo and passes the returned order
 * info string to wxpay or alipay. The Alipay path runs payV2 on a worker thread and posts the
 * result to mHandler. On status "9000", the handler calls getOrderInfo, which queries the order
 * and opens PayResultActivity_ with RESULT_OK.
 */
package com.obroro.piaoyang.controller.my;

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
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.wallet.PayResultActivity_;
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
 * ClassName: DepositActivity <br/>
 * Function: 交纳保证金 <br/>
 *
 */
@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {
    private static final String TAG = "DepositActivity";
    public static final int PAY_DEPOSITE = 0;
    /**
     * true means Alipay is selected and false means WeChat. It starts as true, so Alipay is
     * preselected, and getPayment turns it into the pay type string.
     */
    public boolean isChecked = true;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;
    @ViewById(R.id.tv_price)
    TextView mTvPrice;
    TextView mTvTitle;
    private IWXAPI api;
    /**
     * Deposit amount read from the cache in initUI. It is shown in mTvPrice and sent to
     * createOrder exactly as it was cached.
     */
    private String foregift;
    private String userId;
    /**
     * Set from the createOrder response before payment starts. getOrderInfo reads it later to
     * query that same order.
     */
    private String orderNo;
    private ACache mACache;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. As a result, results posted from alipay's worker thread are handled where toast and
     * startActivity may run.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 is the only message code sent, and alipay() is what sends it.
                case 1: {
                    @SuppressWarnings("unchecked")
                    AlipayResultModel AlipayResult = new AlipayResultModel((Map<String, String>) msg.obj);
                    AlipayResult.getResult();
                    String resultStatus = AlipayResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    Log.i("Debug", "resultStatus:" + resultStatus);
                    // Only the client-side status is checked here. On a match the server is asked
                    // for the order state before the result page is shown.
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();

                    } else {
                        // 其他值就判断为支付失败
                        toast("支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    private String logPath = "  DepositeAcitvity";

    /**
     * 支付成功, 获取服务器通知信息
     */
    private void getOrderInfo() {
        // Uses the userId and the orderNo saved by the createOrder callback, and shows a progress
        // text through the HTTP UI delegate while the request runs.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {

            @Override
            protected void onApiCallback(HttpResponse httpResponse, OrderInfoModel result) {
                super.onApiCallback(httpResponse, result);

                // Only a successful HTTP response with code "10000" opens the result page. Any
                // other response leaves this screen open without a message.
                if (httpResponse.isSuccessful() && result.code.equals("10000")) {
                    Intent intent = new Intent(DepositActivity.this, PayResultActivity_.class);
                    intent.putExtra("orderInfo", result.getData());
                    startActivity(intent);
                    // setResult comes before finish so that the calling activity receives
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });


    }

    @AfterViews
    void initUI() {
        //相关缓存
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");
        //状态栏背景色修改
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        // 微信api初始化
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_app_id));
        //显示保证金金额
        mTvPrice.setText(foregift);
        //标题部分
        mTvTitle = (TextView) findViewById(R.id.tv_deposite_title);
        mTvTitle.setText(getString(R.string.deposit_title));

    }

    /**
     * onCLick:(视图控件点击). <br/>
     *
     * @param v
     */
    @Override
    @Click({R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            //微信支付
            case R.id.layout_weixin:
                // Tapping the option that is already selected does nothing. Otherwise the two
                // check images swap and the flag flips.
                if (isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_off);
                    mIvWeixin.setImageResource(R.drawable.check_on);
                    isChecked = false;
                }
                break;
            //支付宝支付
            case R.id.layout_alipay:
                if (!isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_on);
                    mIvWeixin.setImageResource(R.drawable.check_off);
                    isChecked = true;
                }
                break;
            //提交保证金支付
            case R.id.btn_pay:
                // The pay type is read at the moment of the click. For example, isChecked true
                // gives "1", which is sent to createOrder.
                payCashPledge(getPayment());
                break;
            default:
                break;
        }
    }

    /**
     * @return 支付方式: "1" 支付宝, "3" 微信
     */
    private String getPayment() {
        return isChecked ? "1" : "3";
    }

    /**
     * 提交支付
     *
     * @param paytype
     */

    private void payCashPledge(String paytype) {

        if (userId != null && foregift != null && paytype != null && getHttpUIDelegate() == null) {
        }

        // Sends userId, the cached amount, the constant 3, the pay type and an empty string. The
        // result callback picks the payment path.
        apiHelper.createOrder(userId, foregift, 3, paytype, "", getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, CreateOrderModel result) {
                super.onApiCallback(httpResponse, result);
                if (httpResponse.isSuccessful() && result != null) {
                    if (result.code.equals("10000")) {
                        orderNo = result.getData().getR2_OrderNo();

                        // getPayment is read again inside the callback, so the branch follows the
                        // selection at the time the response arrives.
                        if (getPayment().equals("3")) {
                            //保存微信支付订单号
                            mACache.put("wx_order_no", result.getData().getR2_OrderNo());
                            wxpay(result.getData().getR1_OrderInfo());
                        }
                        if (getPayment().equals("1")) {
                            alipay(result.getData().getR1_OrderInfo());
                        }

                    } else {
                        toast(result.codeMsg);
                    }
                }
            }
        });

    }

    /*
     * 微信支付
     */

    private void wxpay(String orderInfo) {
        // The regex matches a backslash followed by an apostrophe and removes the backslash,
        // turning a\'b into a'b, before fastjson parses the string.
        WXPayModel wxpay = JSON.parseObject(orderInfo.replaceAll("\\\\'", "'"),
                WXPayModel.class);
        PayReq req = new PayReq();
        req.appId = wxpay.getAppid();
        req.partnerId = wxpay.getPartnerid();
        req.prepayId = wxpay.getPrepayid();
        // The package value is a fixed string. Every other field comes from the parsed order info.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = wxpay.getNoncestr();
        req.timeStamp = wxpay.getTimestamp();
        req.sign = wxpay.getSign();
        // The WeChat outcome does not come back through mHandler. This method ends once the
        // request is handed to the WeChat api.
        api.sendReq(req);


    }

    /**
     * 支付宝支付
     *
     * @param orderInfo
     */

    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(DepositActivity.this);
                // payV2 blocks until the Alipay flow returns a result map, which is why it runs on
                // a new thread and not on the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // what 1 matches the only case in mHandler, which wraps the map in
                // AlipayResultModel.
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


}
