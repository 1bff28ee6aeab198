/*
 * Settings screen built through AndroidAnnotations: the layout comes from @EActivity, the version
 * view is injected and initUI runs once views are bound. The single click handler opens info pages
 * in UserGuideActivity_, offers to dial the service number, starts an upgrade check, and handles
 * logout. Logout asks for confirmation, calls the server, and on success removes the login-related
 * cache entries and finishes with RESULT_OK plus an extra whose key is keyLogin.
 */
package com.obroro.piaoyang.controller.my;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;
import com.obroro.piaoyang.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 个人中心-->设置
 */
@EActivity(R.layout.activity_setting)
public class SettingActiviy extends BaseActivity {
    private MyCustomDialog mDialog;

    @ViewById(R.id.tv_app_ver)
    TextView mTvAppVer;

    /**
     * Extra key of the logout result; a caller reading the result looks up the value "0" under the
     * key "0".
     */
    public static String keyLogin = "0";

    private ACache mACache;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // Shows the english app name, a space and the version VerUtil reports, e.g. "Name 1.2".
        mTvAppVer.setText(getString(R.string.english_name) + " " + VerUtil.getVer(this));
    }

    /**
     * Only the listed ids are routed here, and each one has its own case below.
     */
    @Click({R.id.iv_back, R.id.layout_about_camel, R.id.layout_contact_us, R.id.layout_use_treaty,
            R.id.layout_appver, R.id.layout_cash, R.id.layout_recharge, R.id.btn_logout})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_about_camel:
                skipToWeb("about_camel", getText(R.string.about_camel).toString());
                break;
            case R.id.layout_contact_us:
                // Confirming opens the dialer with the service number filled in; ACTION_DIAL does
                // not place the call itself, and any button other than confirm does nothing.
                mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"},
                        "联系我们", "确定拨打客服电话: " + getString(R.string.service_phone),
                        new MyCustomDialog.OnCustomDialogListener() {
                            @Override
                            public void back(View v) {
                                switch (v.getId()) {
                                    case R.id.btn_confirmd:
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        Uri data = Uri.parse("tel:" + getString(R.string.service_phone));
                                        intent.setData(data);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        });
                mDialog.show();
                break;
            case R.id.layout_use_treaty:
                skipToWeb("user_agr", getText(R.string.user_treay).toString());
                break;
            case R.id.layout_appver:
                // The upgrade check and any prompt are handled entirely by the SDK.
                Beta.checkUpgrade();
                break;
            case R.id.layout_cash:
                skipToWeb("deposit_fare", getText(R.string.deposite_introduce).toString());
                break;
            case R.id.layout_recharge:
                skipToWeb("recharge_agreement", getText(R.string.pay_treay).toString());
                break;
            case R.id.btn_logout:
                // Logout is refused only when no access token is cached and the cached riding
                // status is anything but "0", including missing. E.g. token empty and status "1"
                // shows the toast; a cached token always reaches the dialog.
                if (TextUtils.isEmpty(mACache.getAsString("access_token")) && !"0".equals(mACache.getAsString("riding_status"))) {
                    toast("当前无法退出");
                } else {
                    mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"},
                            "退出登录", "确认退出登陆么？",
                            new MyCustomDialog.OnCustomDialogListener() {
                                @Override
                                public void back(View v) {
                                    switch (v.getId()) {
                                        case R.id.btn_confirmd:
                                            LogOut();
                                            break;
                                    }
                                }
                            });
                    mDialog.show();
                }
                break;
        }
    }

    /**
     * 退出登录
     */
    private void LogOut() {
        // With no cached user id no request is sent and the screen stays open.
        String userId = mACache.getAsString("user_id");
        if (!TextUtils.isEmpty(userId)) {
            apiHelper.LogOut(userId, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data.code.equals("10000")) {//退出成功之后进行清除数据操作
                            // Only these keys are removed; every other cache entry survives the
                            // logout.
                            mACache.remove("user_id");
                            mACache.remove("user_phone");
                            mACache.remove("user_info");
                            mACache.remove("access_token");
                            mACache.remove("0");
                            mACache.remove("coupon_size");
                            mACache.remove("foregift");
                            // The result is set before finish() so the calling activity receives
                            // it.
                            setResult(Activity.RESULT_OK, new Intent().putExtra(keyLogin, "0"));
                            finish();
                            toast("退出成功");
                        } else {
                            // Shown for any server code other than "10000"; an unsuccessful
                            // response shows nothing from this callback.
                            toast("退出失败");
                        }
                    }
                }
            });
        }
    }

    /**
     * 跳转到指定说明网页
     */
    private void skipToWeb(String fileName, String title) {
        // The file name is appended to the page address without encoding; the title travels as its
        // own extra for the guide screen.
        Intent intent = new Intent(this, UserGuideActivity_.class);
        intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + fileName);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
