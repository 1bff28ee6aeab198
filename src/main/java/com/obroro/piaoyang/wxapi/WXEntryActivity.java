/*
 * Inherits all WeChat callback handling from the Umeng WXCallbackActivity and adds nothing of its
 * own.
 */
package com.obroro.piaoyang.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
