/*
 * A help screen lists the question categories. Once the views are bound it sets a white status
 * bar, and one click handler either closes the screen or shows a toast with the tapped category's
 * title.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.view.View;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 常见问题
 */
@EActivity(R.layout.activity_allquestion)
public class AllQuestionActivity extends BaseActivity {

    @AfterViews
    void initUI() {

        // This runs after the layout is inflated and bound, so StatusUtil gets a live activity
        // along with a white color and a true flag.
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click({R.id.iv_back, R.id.layout_login, R.id.layout_unlocking, R.id.layout_car_fare
            , R.id.layout_bike_return, R.id.layout_about_bike, R.id.layout_about_terrace})
    void onClick(View view) {

        // Only the seven ids registered above reach this switch, and with no default case any
        // other id does nothing.
        switch (view.getId()) {

            case R.id.iv_back:

                // The back arrow ends this activity, returning to the one that launched it.
                finish();
                break;
            case R.id.layout_login:
                // Category rows open no detail screen; each one only shows its own title through
                // BaseActivity's toast.
                toast("注册与账号");
                break;
            case R.id.layout_unlocking:

                toast("预约与开关锁");
                break;
            case R.id.layout_car_fare:

                toast("车费与押金");
                break;
            case R.id.layout_bike_return:
                toast("还车相关");
                break;
            case R.id.layout_about_bike:

                toast("关于单车");
                break;
            case R.id.layout_about_terrace:
                toast("关于平台");
                break;
        }
    }
}
