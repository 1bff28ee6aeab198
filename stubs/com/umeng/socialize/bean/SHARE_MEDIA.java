// Stand-in for Umeng's share SDK, which no registry here serves and which hands the share to the
// WeChat and QQ apps: it answers each share through the app's UMShareListener. See README.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
