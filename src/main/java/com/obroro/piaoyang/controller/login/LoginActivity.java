/*
 * Logs the user in by phone number and SMS code, and finishes at once if an access token is
 * already cached. Text watchers enable the verify button once an 11-digit phone passes
 * StringUtils.checkMobileNO, and show next as active when an 11-digit phone and a 6-digit code are
 * both present. Asking for a code sends a time-based signature. A code-10000 reply starts a
 * 60-second countdown thread that drives mHandler on the main thread. A successful login stores
 * the returned user fields in ACache, posts them on EventBus and returns RESULT_OK with
 * SettingActiviy.keyLogin set to "1".
 */
package com.obroro.piaoyang.controller.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.controller.my.SettingActiviy;
import com.obroro.piaoyang.controller.my.UserGuideActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.LoginModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.MD5;
import com.obroro.piaoyang.util.StatusUtil;
import com.obroro.piaoyang.util.StringUtils;
import com.obroro.piaoyang.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

@EActivity(R.layout.activity_phoneno)
public class LoginActivity extends BaseActivity {
    @ViewById(R.id.iv_clean)
    ImageView mIvClean;
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.iv_clean_code)
    ImageView mIvCleanCode;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    @ViewById(R.id.layout_next)
    LinearLayout mLayNext;
    @ViewById(R.id.tv_bike_use_statment)
    TextView mIvBikeUseSatement;
    private ACache mACache;
    /**
     * msg.what is the seconds left from count(). 60 disables the button, each value from 59 to 1
     * shows the countdown in grey, and 0 restores the resend state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTvVerify.setText("重新发送");
                    mTvVerify.setBackgroundResource(R.drawable.shape_4);
                    mTvVerify.setTextColor(Color.parseColor("#FFFFFF"));
                    mTvVerify.setEnabled(true);
                    break;
                // At 60 the label and colour are left as they are; the countdown text appears from
                // 59 down.
                case 60:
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
    private String logPath = "    LoginActivity   ";

    /**
     * Opens the notice page for the given file name in the in-app guide screen, with the title
     * passed through.
     */
    private void skipToWeb(String url, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        intent.putExtra("url", "http://www.bikeshare.example/index.php?s=/home/Notice/index.html&file=" + url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @AfterViews
    void initUI() {

        // Verify stays disabled until the phone watcher sees a valid 11-digit number.
        mTvVerify.setBackgroundResource(R.drawable.shape_4_unable);
        mTvVerify.setEnabled(false);


        mIvBikeUseSatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToWeb("user_agr", getText(R.string.user_treay).toString());
            }
        });

        // An existing token means the user is already logged in, so the screen closes without
        // showing the form.
        mACache = ACache.get(this);
        //判断是否已经登录
        if (mACache.getAsString("access_token") != null) {
            finish();
        } else {
            StatusUtil.setStatus(this, "#f5f5f5", true);


            // The code watcher and the phone watcher each check the other field, so next turns
            // active whichever field is completed last.
            mEtCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString();
                    // Only a code of exactly 6 characters together with an 11-character phone
                    // shows next as active. Next stays clickable either way, and onClick repeats
                    // the length checks.
                    if (str.length() == 6) {
                        String phoneNo = mEtPhone.getText().toString();
                        if (!TextUtils.isEmpty(phoneNo) && phoneNo.length() == 11) {
                            mLayNext.setBackgroundResource(R.drawable.shape_4);
                        } else {
                            mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                        }
                    } else {
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the code hides its clear icon and greys out next.
                    String keyword = s.toString();
                    if (TextUtils.isEmpty(keyword)) {
                        mIvCleanCode.setVisibility(View.GONE);
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                    } else {
                        mIvCleanCode.setVisibility(View.VISIBLE);
                    }
                }
            });


            // Validates the phone only at 11 characters; any other length disables verify and
            // greys out next.
            mEtPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString();
                    if (str.length() == 11) {
                        String code = mEtCode.getText().toString();
                        // An 11-digit number that fails the mobile check shows an error and
                        // disables verify.
                        if (!StringUtils.checkMobileNO(str)) {
                            toast(getString(R.string.err_phone));
                            mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                            mTvVerify.setBackgroundResource(R.drawable.shape_4_unable);
                            mTvVerify.setEnabled(false);
                        } else {
                            mTvVerify.setBackgroundResource(R.drawable.shape_4);
                            mTvVerify.setEnabled(true);
                        }


                        if (!TextUtils.isEmpty(code) && code.length() == 6) {
                            mLayNext.setBackgroundResource(R.drawable.shape_4);
                        } else {
                            mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                        }
                    } else {
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                        mTvVerify.setBackgroundResource(R.drawable.shape_4_unable);
                        mTvVerify.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the phone hides its clear icon and greys out next.
                    String keyword = s.toString();
                    if (TextUtils.isEmpty(keyword)) {
                        mIvClean.setVisibility(View.GONE);
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                    } else {
                        mIvClean.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The shown handler for back, verify, the two clear icons and next.
     */
    @Click({R.id.iv_clean, R.id.iv_clean_code, R.id.layout_next, R.id.tv_verify, R.id.iv_back})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_verify:
                // Verify is disabled before the request so it cannot be tapped twice. The
                // countdown or mHandler message 0 turns it on again, but the invalid-phone return
                // below does not.
                mTvVerify.setBackgroundResource(R.drawable.shape_4_unable);
                mTvVerify.setEnabled(false);
                String phone = mEtPhone.getText().toString();
                if (TextUtils.isEmpty(phone) || phone.length() != 11 || (!StringUtils.checkMobileNO(phone))) {
                    toast("请输入正确的手机号");
                    return;
                }
                // The signature joins the phone with the last and third-to-last digits of the
                // millisecond timestamp. A timestamp ending in "456" appends '6' then '4' before
                // hashing with MD5.md5Php, and the full timestamp is sent alongside.
                String t = String.valueOf(System.currentTimeMillis());
                char t1 = t.charAt(t.length() - 1);
                char t2 = t.charAt(t.length() - 3);
                String sign = MD5.md5Php(phone + t1 + t2);
                apiHelper.sendCode(phone, t, sign, getHttpUIDelegate(), getString(R.string.geting_verify), new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data!=null) {
                            if (data.code.equals("10000")) {
                                LoginActivity.this.toast(R.string.verify_sucess);
                                // The countdown keeps verify disabled for 60 seconds before a
                                // resend is offered.
                                count();
                            } else {
                                LoginActivity.this.toast("获取验证码失败");
                                // Message 0 re-enables verify at once so another code can be
                                // requested.
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // A code that was not sent can be asked for again at once.
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                });
                break;
            case R.id.iv_clean:
                mEtPhone.setText("");
                mIvClean.setVisibility(View.GONE);
                break;
            case R.id.iv_clean_code:
                mEtCode.setText("");
                mIvCleanCode.setVisibility(View.GONE);
                break;
            case R.id.layout_next:
                // Checks run in order (empty phone, empty code, phone length, code length) and
                // only the first failure is shown.
                String phoneNo = mEtPhone.getText().toString();
                String code = mEtCode.getText().toString();
                if (TextUtils.isEmpty(phoneNo)) {
                    toast("请输入手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                    return;
                }
                if (!(phoneNo.length() == 11)) {
                    toast("请输入正确的手机号");
                    return;
                }
                if (!(code.length() == 6)) {
                    toast("请输入正确的验证码");
                    return;
                }

                Login(phoneNo, code);
                break;
            default:
                break;
        }
    }

    /**
     * Sends the phone, code, app version, device model, device type 0 and SDK level to the login
     * API.
     */
    private void Login(final String phoneNo, final String code) {
        String mVer = VerUtil.getVer(this);
        String mModel = Build.MODEL;
        int mDevice_Type = 0;
        int sdkVersion = Build.VERSION.SDK_INT;

        // If the version or model is null, no request is made and nothing is shown to the user.
        if (phoneNo != null && code != null && mVer != null && mModel != null) {
            apiHelper.Login(phoneNo, code, mVer, mModel, mDevice_Type,  String.valueOf(sdkVersion), getHttpUIDelegate(), "登录中", new ApiCallback<LoginModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, LoginModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data!=null) {
                        if (data.code.equals("10000")) {
                            // Stores the user's phone, id, token and deposit. The certification
                            // value goes under the key "0", and the deposit is kept as a string.
                            mACache.put("user_phone", phoneNo);
                            mACache.put("user_id", data.getData().getR1_UserId());
                            mACache.put("access_token", data.getData().getR2_AccessToken());
                            mACache.put("0", data.getData().getR3_Certification());
                            mACache.put("foregift", String.valueOf(data.getData().getR4_Foregift()));

                            // A token that did not reach the cache is told, and the screen stays.
                            if (mACache.getAsString("access_token") == null) {
                                LoginActivity.this.toast(getString(R.string.cache_failed));
                                return;
                            }
                            LoginActivity.this.toast("登陆成功");
                            // Listeners get the login data before the screen closes with its
                            // result.
                            EventBus.getDefault().post(data.getData());
                            // The caller reads this result to learn that the login succeeded.
                            LoginActivity.this.setResult(RESULT_OK, new Intent().putExtra(SettingActiviy.keyLogin, "1"));
                            LoginActivity.this.finish();
                        } else {
                            LoginActivity.this.toast("登录失败");
                        }

                    }
                }
            });
        }
    }

    /**
     * Counts from 60 down to 0, sending one value to mHandler each second; the loop stops early
     * when the activity is finishing.
     */
    private void count() {
        mTvVerify.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 60; i >= 0 && !isFinishing(); i--) {
                    // obtainMessage(i) puts the seconds left in msg.what, which is the value the
                    // handler switches on.
                    mHandler.sendMessage(mHandler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
