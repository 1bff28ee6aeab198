/*
 * Adds a back button to BaseFragmentActivity: after each setContentView it finds ib_back and makes
 * this activity its click listener. A click finishes the activity with its exit transition.
 */
package com.obroro.piaoyang.common;

import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageButton;

import com.obroro.piaoyang.R;

public class BaseFragmentBackActivity extends BaseFragmentActivity implements View.OnClickListener {
    ImageButton ib_back;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ib_back = findViewById_(R.id.ib_back);
        if (ib_back != null) {
            ib_back.setOnClickListener(this);
        }
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        ib_back = findViewById_(R.id.ib_back);
        if (ib_back != null) {
            ib_back.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Only ib_back is handled; a subclass overriding onClick must call super to keep back
        // working.
        switch (v.getId()) {
            case R.id.ib_back:
                ActivityCompat.finishAfterTransition(this);
                break;
        }
    }
}
