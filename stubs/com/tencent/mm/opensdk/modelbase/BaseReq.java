// Stand-in for WeChat's OpenSDK: see ../constants/ConstantsAPI.java.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
