/*
 * Lets the user request a verification code for a phone number, then submit the number, ID card
 * and code to change the account's phone. The verify tap sends a signed sendCode request and, on
 * success, calls count(), whose background thread posts one message a second to mHandler so the
 * label counts down on the UI thread. The submit tap validates the fields and shows the first
 * problem as a toast. After a successful changePhone reply it caches the number and returns
 * RESULT_OK.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.MD5;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_change_phone)
public class ChangePhoneActivity extends BaseBackActivity{

    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.et_name)
    EditText mEtName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
    @ViewById(R.id.btn_sure)
    Button mBtnSure;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    /**
     * Set in initUI, and the submit branch and its success callback both read and write it, so
     * they depend on initUI having run.
     */
    private ACache mACache;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click({R.id.tv_verify,R.id.btn_sure})
    @Override
    public void onClick(View v) {
        // The base class sees the click first; the switch then handles only the two ids bound by
        // @Click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_verify:
                final String phone = mEtPhone.getText().toString();
                // Only the length is checked: exactly 11 characters passes whether or not they are
                // digits, and anything else gets a toast and no request.
                if (!TextUtils.isEmpty(phone)&&phone.length()==11) {
                    // The sign is the phone followed by the last and third-to-last characters of
                    // the millisecond timestamp, hashed with MD5.md5Php. For a timestamp ending in
                    // 456 the hashed text is the phone plus 64, and that same timestamp string is
                    // sent beside the sign.
                    String timestamp = String.valueOf(System.currentTimeMillis());
                    String last = String.valueOf(timestamp.charAt(timestamp.length() - 1));
                    String next = String.valueOf(timestamp.charAt(timestamp.length() - 3));
                    String first = phone + last + next;
                    final String sign = MD5.md5Php(first);
                    apiHelper.sendCode(phone, timestamp, sign, getHttpUIDelegate(), "正在获取", new
                            ApiCallback<BaseDTOModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel
                                        baseDTOModel) {
                                    super.onApiCallback(httpResponse, baseDTOModel);
                                    if (httpResponse.isSuccessful()) {
                                        // Only body code 10000 shows the server message and starts
                                        // the countdown. Any other code shows a fixed failure
                                        // toast, and an unsuccessful HTTP response shows nothing
                                        // from this block.
                                        if (baseDTOModel.code.equals("10000")) {
                                            toast(baseDTOModel.codeMsg);
                                            count();
                                        } else {
                                            toast("获取验证码失败");
                                        }
                                    }
                                }
                            });
                } else {
                    toast("请输入正确的手机号");
                }
                break;
            case R.id.btn_sure:
                final String phoneNo = mEtPhone.getText().toString();
                final String name = mEtName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                String code = mEtCode.getText().toString();
                // Checks stop at the first failure in this order: name, ID card, phone empty, code
                // empty, phone length 11, code length 6. With an empty name and a 5-character
                // phone, only the name toast appears.
                if (TextUtils.isEmpty(name)) {
                    toast("用户名不能为空");
                } else if (TextUtils.isEmpty(idCard)) {
                    toast("身份证号不能为空");
                } else if (TextUtils.isEmpty(phoneNo)) {
                    toast("请输入手机号");
                } else if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                } else if (phoneNo.length() != 11) {
                    toast("请输入正确的手机号");
                } else if (code.length() != 6) {
                    toast("请输入正确的验证码");
                } else {
                    String userId = mACache.getAsString("user_id");
                    apiHelper.changePhone(userId, phoneNo, idCard, code, getHttpUIDelegate(), "提交中",
                            new ApiCallback<BaseDTOModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel
                                        baseDTOModel) {
                                    super.onApiCallback(httpResponse, baseDTOModel);
                                    if (httpResponse.isSuccessful()) {
                                        if (baseDTOModel.code.equals("10000")) {
                                            // The new number is cached under "user_phone" so other
                                            // screens read the updated value; the caller gets
                                            // RESULT_OK and the screen closes.
                                            mACache.put("user_phone", phoneNo);
                                            Intent intent = new Intent();
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Disables the button at once on the UI thread, so a second tap cannot start another countdown
     * thread before the first message arrives.
     */
    private void count() {
        mTvVerify.setEnabled(false);
        // 耗时的操作
        new Thread(new Runnable() {
            @Override
            public void run() { // 在新的线程里执行长耗时方法
                // Sends 61 messages, with what going from 60 down to 0, one second apart; mHandler
                // handles each on the UI thread.
                for (int i = 60; i >= 0; i--) {// 给定时间内一直循环
                    mHandler.sendMessage(mHandler.obtainMessage(i));
                    try {
                        // The sleep also follows the final 0 message, and an interrupt is only
                        // printed, so the loop keeps counting.
                        Thread.sleep(1000);// 线程暂停1秒，单位毫秒
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();// 开启线程
    }

    /**
     * Built with the no-argument Handler constructor during field initialisation on the main
     * thread, so it uses the main Looper and may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {// 此方法在ui线程运行
            switch (msg.what) {

                // 0 restores the label, style and clickability. 60 only disables, leaving the
                // label unchanged for the first second. 59 down to 1 show the seconds left in the
                // grey style; for example, what 45 shows 45 followed by the suffix.
                case 0:// 时间到了，则恢复初始状态
                    mTvVerify.setText("重新发送");
                    mTvVerify.setBackgroundResource(R.drawable.shape_4);
                    mTvVerify.setTextColor(Color.parseColor("#FFFFFF"));
                    mTvVerify.setEnabled(true);
                    break;
                case 60:// 开始发送后不能再发送，避免重复多次点击
                    mTvVerify.setEnabled(false);
                    break;
                default:
                    mTvVerify.setText(msg.what + "s后重发");
                    mTvVerify.setBackgroundResource(R.drawable.shape_7);
                    mTvVerify.setTextColor(Color.parseColor("#b0b0b0"));
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
