// Stand-in for WeChat's OpenSDK: see ../constants/ConstantsAPI.java.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public static final int ERR_USER_CANCEL = -2;

    public int errCode;
    public String errStr;

    public abstract int getType();
}
