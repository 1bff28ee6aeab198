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
        super.onClick(v);
        if (v.getId() == R.id.btn_cancel_refund) {
            final ACache cache = ACache.get(this);
            apiHelper.cancelRefund(cache.getAsString("user_id"), getHttpUIDelegate(), getString(R.string.requesting_cancel),
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            if (data == null) {
                                return;
                            }
                            if ("10000".equals(data.code)) {
                                toast(R.string.canceled_refund);
                                cache.put("0", "3");
                                cache.put("refund_type", "1");
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    });
        }
    }
}
