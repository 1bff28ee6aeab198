/*
 * Displays the activity_about_camel layout and, once AndroidAnnotations has bound the views, sets
 * a white status bar through StatusUtil.
 */
package com.obroro.piaoyang.controller.my;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_about_camel)
public class AboutCamelActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

}
