// Stand-in for WeChat's OpenSDK: see ../constants/ConstantsAPI.java.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            /**
             * WeChat's answer to a payment: the app's entry screen is opened with the result of a
             * payment that the user did not complete.
             */
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL)
                        .putExtra(EXTRA_ERR_STR, "");
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ERR_USER_CANCEL);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
