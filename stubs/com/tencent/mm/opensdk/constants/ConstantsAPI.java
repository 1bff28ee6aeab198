// Stand-in for WeChat's OpenSDK: billing is not rebuilt. A pay request is answered, as WeChat
// answers, through the app's .wxapi.WXPayEntryActivity, with a payment that did not go through.
// See README.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
