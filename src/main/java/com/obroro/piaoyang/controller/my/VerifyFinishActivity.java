/*
 * Screen shown after verification completes. On start it sets the status bar, refreshes the cached
 * user info from the server when a user id is cached, and shows a payment reminder toast without
 * waiting for that request. The complete button returns to the main screen and closes this one.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 认证完成界面
 */
@EActivity(R.layout.activity_verify)
public class VerifyFinishActivity extends BaseBackActivity {

    private ACache mACache;

    @AfterViews
    void initUI() {
        // Colours the status bar to match this screen; the false flag differs from the other
        // screens shown here, which pass true.
        StatusUtil.setStatus(this, "#ff5d4d", false);
        mACache = ACache.get(this);
        String userId = mACache.getAsString("user_id");
        if (!TextUtils.isEmpty(userId)) {
            getUserInfo(userId);
        }
        // Shown immediately, independent of whether the user info request has finished or
        // succeeded.
        toast(R.string.pay_remind);
    }

    @Override
    @Click(R.id.btn_complete)
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_complete:
                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing main screen and
                // brings it to the front; finish() also closes this one.
                startActivity(new Intent(this, MainActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    /**
     * Stores the fresh data under "user_info", which RouteDetailActivity reads for the avatar,
     * only when the response succeeds with code "10000"; otherwise the old cached value stays.
     */
    private void getUserInfo(String userId) {
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        UserInfoModel.Data r10_data = data.getData();
                        mACache.put("user_info", r10_data);
                    }
                }
            }
        });
    }
}
