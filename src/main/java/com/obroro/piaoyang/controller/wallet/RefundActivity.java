/*
 * Lets the user call off a pending deposit refund. A click on the cancel button posts cancelRefund
 * for the cached user id. Only a server code of "10000" makes the screen toast, set RESULT_OK and
 * close; any other code is shown as the server's message and the screen stays open.
 */
package com.obroro.piaoyang.controller.wallet;

import android.view.View;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.pref.ACache;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * The deposit is on its way back. Cancelling the refund here keeps the deposit, and the caller
 * hears RESULT_OK.
 */
@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseBackActivity {
    @Override
    @Click({R.id.btn_cancel_refund})
    public void onClick(View v) {
        // super.onClick runs first for every click, so whatever the base class does with it
        // happens before the refund request is sent.
        super.onClick(v);
        if (v.getId() == R.id.btn_cancel_refund) {
            // The user id is read from ACache under "user_id"; the delegate and the
            // requesting_cancel text go along with the request.
            apiHelper.cancelRefund(ACache.get(this).getAsString("user_id"), getHttpUIDelegate(), getString(R.string.requesting_cancel),
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            // A non-2xx status or a missing body gives no toast and no result
                            // here, so the screen stays as it was.
                            if (response.isSuccessful() && data != null) {
                                if (data.code.equals("10000")) {
                                    toast(R.string.canceled_refund);
                                    // The result is set before finish() so that the calling screen
                                    // receives RESULT_OK rather than the default cancelled result.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
        }
    }
}
