/*
 * Adds a back button to BaseActivity: after each setContentView it finds iv_back and makes this
 * activity its click listener. A click calls back(), which finishes the activity with its exit
 * transition. Subclasses can override back() to change that.
 */
package com.obroro.piaoyang.common;

import android.annotation.SuppressLint;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.obroro.piaoyang.R;

public class BaseBackActivity extends BaseActivity implements View.OnClickListener {
    View iv_back;

    protected boolean backVisible = true;

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        iv_back = findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        iv_back = findViewById(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(this);
        }
    }

    @SuppressLint("NewApi")
    protected void back() {
        ActivityCompat.finishAfterTransition(this);
    }

    @Override
    public void onClick(View v) {
        // Only iv_back is handled; a subclass overriding onClick must call super to keep the back
        // behaviour.
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                break;
        }
    }
}
