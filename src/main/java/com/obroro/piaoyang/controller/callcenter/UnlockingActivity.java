/*
 * Shows a form where the user scans a bike number and types a note, with a counter for the note's
 * length. The scanned text is shown exactly as returned. The form scrolls down whenever the window
 * is more than 200 pixels taller than the root view. Only the back row and the bike-number row
 * have click handling here.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ublocking)
public class UnlockingActivity extends BaseActivity implements TextWatcher {

    @ViewById(R.id.tv_bikeno) TextView mTvBikeNo;
    @ViewById(R.id.et_note) EditText mEtNote;
    @ViewById(R.id.tv_text_count) TextView mTvCount;
    @ViewById(R.id.sv_unlocking) ScrollView mSvUnlocking;
    @ViewById(R.id.btn_commit) Button mBtnCommit;

    /**
     * Upper bound shown in the counter; once the note is longer, the counter stops updating.
     */
    private static final int MAX_LENGTH = 140;

    @AfterViews void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mEtNote.addTextChangedListener(this);
        listenerSoftInput();
    }

    @Override
    protected CharSequence getBarTitle() {
        return getString(R.string.how_to_unlock);
    }

    private void listenerSoftInput() {
        final View mRootView = findViewById(R.id.activity_root);
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass, so a scroll may be scheduled many times while the
                // height gap stays above 200 pixels.
                if (mRootView.getRootView().getHeight() - mRootView.getHeight() > 200) {
                    scrollToBottom();
                }
            }
        });
    }

    protected void scrollToBottom() {
        mSvUnlocking.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSvUnlocking.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }

    @Click({R.id.iv_back, R.id.layout_bike_no})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_bike_no:
                Intent intent = new Intent(this, MipcaCaptureActivity.class);
                // Request code 1 ties the scanner's result to onActivityResult.
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The text is shown unparsed, including any URL parameters, unlike the deviceid
            // extraction in the parking form.
            String str = data.getStringExtra("bikeNo");
            mTvBikeNo.setText(str);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String content = mEtNote.getText().toString();
        // At 141 characters or more, the label keeps the last count it showed, such as (140/140).
        if (content.length() <= MAX_LENGTH)
            mTvCount.setText("(" + content.length() + "/" + MAX_LENGTH + ")");
    }
}
