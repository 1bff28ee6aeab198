// Stand-in for Umeng's share SDK: see bean/SHARE_MEDIA.java.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Hands a link to a platform; the listener hears that the share started and went through.
 */
public class ShareAction {
    private SHARE_MEDIA platform;
    private UMWeb media;
    private String text;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback == null) {
            return;
        }
        callback.onStart(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (media == null && text == null) {
                    callback.onError(platform, new IllegalArgumentException("nothing to share"));
                } else {
                    callback.onResult(platform);
                }
            }
        });
    }
}
