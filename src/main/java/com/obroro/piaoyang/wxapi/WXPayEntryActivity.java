/*
 * Shows the result of a WeChat payment and routes the user onward. onCreate builds the views,
 * creates the WeChat API object and passes it the launching intent, and onNewIntent does the same
 * for later intents; the SDK then calls onResp. On a successful pay response, onResp reads the
 * user id and order number from ACache and asks the server for the order details, which fill the
 * detail views and set payType. The back/confirm buttons and the back key then route by payType:
 * "1" goes to the wallet, "3" runs a user status query whose result picks the next screen, and
 * anything else closes.
 */
package com.obroro.piaoyang.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.my.IdentityVerifyActivity_;
import com.obroro.piaoyang.controller.my.VerifyFinishActivity_;
import com.obroro.piaoyang.controller.wallet.MyWalletActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 微信支付
 */

public class WXPayEntryActivity extends BaseBackActivity implements IWXAPIEventHandler{
	private static final String TAG = "WXPayEntryActivity";
	private IWXAPI api;
	private String orderNo;
	private TextView mTvType,mTvAmount,mTvPayTime,mTvPayment,mTVPayResult;
	private ImageView mIvPay,mIvBack;
	/**
	 * Set only in the successful branch of onResp, before checkOrder runs, so it is ready before
	 * payType can become non-null.
	 */
	private String userId;
	/**
	 * Assigned only in onResp's success branch; getUserStatus is reached only with payType "3",
	 * which implies this is already set.
	 */
	private ACache mACache;
	private Button mBtnConfirm;
	/**
	 * Stays null until checkOrder returns order data; while it is null, a back or confirm simply
	 * closes the screen.
	 */
	private String payType;
	private LinearLayout mLayMsg;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payresult);
		StatusUtil.setStatus(this, getResources().getColor(
				R.color.app_style), false);//设置状态栏
		initView();
		// The API object must exist before handleIntent below, and onNewIntent reuses it.
		api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));

        // Dispatches the WeChat result carried by the intent to onReq or onResp on this activity.
        api.handleIntent(getIntent(), this);
	}
	/**
	 * 初始化
	 */
	private void initView() {
		mTvType=(TextView) findViewById(R.id.tv_type);//支付类型
		mIvBack=(ImageView) findViewById(R.id.iv_back);
		mTvAmount=(TextView) findViewById(R.id.tv_amount);//金额
		mTvPayTime=(TextView) findViewById(R.id.tv_paytime);//支付时间
		mTvPayment=(TextView) findViewById(R.id.tv_payment);//支付方式
		mLayMsg=(LinearLayout) findViewById(R.id.layout_msg);//订单详情
		mIvPay=(ImageView) findViewById(R.id.iv_pay);
		mTVPayResult=(TextView) findViewById(R.id.tv_payresult);//支付结果
		mBtnConfirm=(Button) findViewById(R.id.btn_confirm);
		// Both clicks go to onClick, which uses the same routing as dispatchKeyEvent.
		mIvBack.setOnClickListener(this);
		mBtnConfirm.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://返回
		case R.id.btn_confirm:// 确定返回
			if (payType!=null) {
				if (payType.equals("1")) {//充值点击确定进入我的钱包
					Intent intent = new Intent(WXPayEntryActivity.this,
							MyWalletActivity_.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} 
				// A deposit payment does not close here; the status query decides which screen
				// comes next. Any other payment just closes.
				else if (payType.equals("3")) {//押金支付点击确定查询用户状态
					getUserStatus(userId);
				} else {
					finish();
				}
			}else {		
				finish();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 查询用户的状态
	 */
	private void getUserStatus(String userId) {
		// The callback runs when the response arrives; this method only starts the request and
		// shows a "querying" message.
		apiHelper.getUserStatus( userId, getHttpUIDelegate(),"查询中",
				new ApiCallback<UserStatusModel>() {
					protected void onApiCallback(HttpResponse response,
							UserStatusModel data) {
						super.onApiCallback(response, data);
						if (response.isSuccessful()) {
							// "10000" is the only server code handled; any other code or a failed
							// response leaves the screen unchanged.
							if (data.code.equals("10000")) {
								Log.d("WXPayEntryActivity", "status:"+data.getData().getR1_Status());
								//R1_Status:1-已付押金 2-待认证 3-认证通过
								if (data.getData().getR1_Status().equals("3")) {
									// Cache key "0" holds the last known status. Because each
									// branch stores "3" before the next check, a prior "2" opens
									// the verify-finish screen and a prior "1" opens the wallet,
									// never both.
									if (mACache.getAsString("0").equals("2")) {//原来状态为2才能跳转完成认证界面
										mACache.put("0","3");
										startActivity(new Intent(WXPayEntryActivity.this,
												VerifyFinishActivity_.class)		
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										finish();
									}
									if (mACache.getAsString("0").equals("1")) {//原来状态为1才能跳转到我的钱包界面
										mACache.put("0","3");
										mACache.remove("refund_type");
										startActivity(new Intent(WXPayEntryActivity.this,
												MyWalletActivity_.class)		
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										finish();
									}
								} 
								// Status "2" records "2" and opens identity verification.
								if (data.getData().getR1_Status().equals("2")) {//2——待认证
									mACache.put("0","2");
									startActivity(new Intent(WXPayEntryActivity.this,
											IdentityVerifyActivity_.class)		
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									finish();
								} else if("1".equals(data.getData().getR1_Status())) {
									mACache.put("0","1");
									mACache.put("refund_type", data.getData().getR2_RefundType());
									mLayMsg.setVisibility(View.GONE);
									mIvPay.setImageResource(R.drawable.pay_fail);
									mTVPayResult.setText("支付失败"+data.codeMsg+data.getData().getR2_RefundType());
								}
							}
						}
					}
				});
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this one, not the launching
		// intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	/**
	 * Incoming requests are ignored; only responses matter here.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	
	@Override
	public void onResp(BaseResp resp) {
		Log.i("Debug", "onPayFinish, errCode = " + resp.errCode);
		// Only pay-type responses are handled; any other response type is dropped.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Log.i("Debug", "getType= " + resp.getType());
			Log.d("WXPayEntryActivity", "resp.errCode:"+String.valueOf(resp.errCode));
			Log.d("WXPayEntryActivity", "errcode"+String.valueOf(resp.errCode));
			// An errCode of 0 means success; any other value, including a user cancel, takes the
			// failure branch.
			if (resp.errCode==0) {
				mACache = ACache.get(this);
				userId = mACache.getAsString("user_id");
				orderNo= mACache.getAsString("wx_order_no");//从缓存中取出订单号
				Log.i("Debug",String.valueOf(orderNo) );
				// With no stored order number nothing is loaded, payType stays null, and back or
				// confirm just closes.
				if (TextUtils.isEmpty(orderNo)) {
				} else {
					// Removed before the request, so a repeated callback for the same payment does
					// not check the order again.
					mACache.remove("wx_order_no");
					apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(),"加载中", 
							new ApiCallback<OrderInfoModel>() {							
								protected void onApiCallback(HttpResponse response,
										OrderInfoModel data) {
									super.onApiCallback(response, data);
									if (response.isSuccessful()) {
										if (data.code.equals("10000")) {
											// If the data is null, the details stay as they were
											// inflated and payType stays null.
											if (data.getData()!=null) {
												mLayMsg.setVisibility(View.VISIBLE);
												payType = data.getData().getP3_PayType();
												// Pay types other than "1" and "3" leave the type
												// label unchanged, yet they still show amount and
												// time.
												if (payType.equals("1")) {// 充值
													mTvType.setText("充值");
												}	
												if (payType.equals("3")) {//押金支付
													mTvType.setText("押金支付");
												}	
												mTvPayment.setText("微信");//支付方式--微信	
                                            mTvAmount.setText("¥"+data.getData().getP2_Amount());//金额
												// The server time is in seconds; for example "60"
												// becomes 60000 ms before formatting, and it is
												// shown in the device's default time zone.
												String time = data.getData().getP4_PayTime();
												Long currenttime = Long.valueOf(time);
												SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												String payTimeText = sdf.format(new Date(currenttime * 1000L));
												mTvPayTime.setText(payTimeText);
											} 
										} else  {
											mLayMsg.setVisibility(View.GONE);
										}	
									} else {
										mLayMsg.setVisibility(View.GONE);
									}
								}						
					});
				}		
			} else {
				// The SDK's error text is toasted only when it is present; the failure view is
				// shown either way.
				if (resp.errStr != null && !resp.errStr.isEmpty()) {
					toast(resp.errStr);
				}
				mLayMsg.setVisibility(View.GONE);
				mIvPay.setImageResource(R.drawable.pay_fail);
				mTVPayResult.setText("支付失败");
			}
		}
	}
	 /**
     * 捕获返回键的方法
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only the key-down of back is handled, so one press routes only once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  && event.getAction() ==KeyEvent.ACTION_DOWN ){
       	 if (payType!=null) {
     				if (payType.equals("1")) {//充值点击确定进入我的钱包
     					Intent intent = new Intent(WXPayEntryActivity.this,
     							MyWalletActivity_.class);
     					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     					startActivity(intent);
     					finish();
     				} 
     				else if (payType.equals("3")) {//押金支付点击确定查询用户状态
     					getUserStatus(userId);
     				} else {
     					finish();
     				}
     			}else {		
     				finish();
     			}
             // Consuming the event stops the default back handling from also finishing the
             // activity.
             result = true;
         } else{
             // All other keys, including the back key-up, keep the default behaviour.
             result = super.dispatchKeyEvent(event);
         }
         return result;
    }
}
