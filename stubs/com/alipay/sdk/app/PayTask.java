// Stand-in for Alipay's payment SDK: billing is not rebuilt. It answers every payment as one
// that did not go through (the user left the cashier), as Alipay reports it. See README.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String RESULT_CANCELED = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", RESULT_CANCELED);
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
