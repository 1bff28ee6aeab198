/*
 * Collects a real name and an ID card number, validates them locally and submits them with
 * getIdVerify for identity verification. Checks run in a fixed order: the ID format first
 * (clearing the field if it fails), then an empty name, then the cached login state. Missing login
 * sends the user to LoginActivity_ without any request. On code "10000", the returned
 * certification value is cached and VerifyFinishActivity_ replaces this screen. Any other code
 * shows the server's message.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.AlipayModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;
import com.obroro.piaoyang.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 功能描述: <br/>
 * 填写真实身份信息
 */
@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {
    @ViewById(R.id.et_realname)
    EditText mEtRealName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
    private ACache mACache;
    private String logPath = "    IdentityVerifyActivity  ";

    @AfterViews
    void initUI() {
        //获取ACache单例 对象
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
    }

    @Override
    @Click({R.id.btn_confirm})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                String userId = mACache.getAsString("user_id");
                String realName = mEtRealName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                //身份证x转X
                if (idCard.endsWith("x")) {
                    // Only numbers ending in a lowercase x are changed. For example, 12345x
                    // becomes 12345X before validation. replace converts every x in the string,
                    // not just the last one.
                    idCard = idCard.replace('x', 'X');
                }
                // The ID is checked before the name. An invalid ID is therefore reported, and the
                // field emptied, even when the name is also blank.
                if (!StringUtils.checkIdCard(idCard)) {
                    toast(R.string.incorrect_idcard);
                    mEtIdCard.setText("");
                    return;
                }
                if (TextUtils.isEmpty(realName)) {
                    toast(R.string.not_complete);
                    return;
                }
                // Login requires both user_id and access_token in the cache. If either is missing,
                // no verification request is made.
                if (userId == null || mACache.getAsString("access_token") == null) {
                    toast(R.string.not_login);
                    gotoLogin();
                    return;
                }

                apiHelper.getIdVerify(userId, realName, idCard, getHttpUIDelegate(), "认证中", new ApiCallback<AlipayModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, AlipayModel result) {
                        super.onApiCallback(httpResponse, result);
                        if (httpResponse.isSuccessful()) {
                            // On this code, the R1_Certification value is stored in the cache
                            // under the key "0" and the result page opens. A failed HTTP response
                            // does nothing here.
                            if (result.code.equals("10000")) {
                                String access_token = result.getData().getR1_Certification();
                                // 缓存认证结果
                                mACache.put("0", access_token);
                                // 跳转到验证结果页
                                startActivity(new Intent(IdentityVerifyActivity.this, VerifyFinishActivity_.class));
                                finish();
                            } else {
                                toast(result.codeMsg);
                            }
                        }
                    }
                });


                break;
            default:
                break;
        }
    }

    /**
     * 功能描述: <br/>
     * 转到登录界面.
     */
    private void gotoLogin() {
        Intent i = new Intent(this, LoginActivity_.class);
        // With SINGLE_TOP, an existing login activity at the top of the stack is reused instead of
        // stacked again. This screen itself stays open.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
