/*
 * Shows the handbook screen with a white status bar and opens AllQuestionActivity_ when the
 * all-questions row is tapped.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.callcenter.AllQuestionActivity_;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * ClassName: HandbookActivity <br/>
 * Function: 查看手册. <br/>
 *
 */
@EActivity(R.layout.activity_handbook)
public class HandbookActivity extends BaseBackActivity {
    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    /**
     * onCLick:(点击事件). <br/>
     *
     * @param v
     */
    @Override
    @Click({R.id.layout_allquestion})
    public void onClick(View v) {
        // The base class handles every click first. Only the all-questions row gets extra handling
        // after that.
        super.onClick(v);
        switch (v.getId()) {
            //全部问题
            case R.id.layout_allquestion:
                startActivity(new Intent(this, AllQuestionActivity_.class));
                break;

            default:
                break;
        }
    }
}
