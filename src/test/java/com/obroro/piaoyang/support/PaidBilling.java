package com.obroro.piaoyang.support;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * For the tests alone: Alipay's cashier as it is when the user pays. The payment service tells the
 * server of the order, then answers that it went through. A test asks for it with
 * {@code @Config(shadows = PaidBilling.class, instrumentedPackages = "com.alipay.sdk")}.
 */
@Implements(PayTask.class)
public class PaidBilling {
    @Implementation
    protected void __constructor__(Activity activity) {
    }

    @Implementation
    protected Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        for (String pair : orderInfo.split("&")) {
            if (pair.startsWith("out_trade_no=")) {
                Server.SERVER.paid(pair.substring("out_trade_no=".length()));
            }
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", orderInfo);
        return result;
    }
}
