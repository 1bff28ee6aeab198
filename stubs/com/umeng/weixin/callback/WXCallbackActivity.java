// Stand-in for Umeng's share SDK (see com/umeng/socialize/bean/SHARE_MEDIA.java): the screen that
// WeChat opens after a share, which closes at once.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
