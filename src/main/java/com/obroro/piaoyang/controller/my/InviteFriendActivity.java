/*
 * Shows the user's invitation code and a sentence with their invite count, then shares an
 * invitation link to WeChat friends, WeChat Moments, QQ or QQ Zone through the Umeng share SDK.
 * initUI starts the myInvitation request. Its callback fills invitation and the two text views.
 * Every share branch goes through getWeb, which returns null until invitation is non-empty, so
 * taps made before the code loads do nothing. The share link is built lazily and kept in web.
 * Share outcomes are only reported as toasts by umShareListener.
 */
package com.obroro.piaoyang.controller.my;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.MyInvitationModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * ClassName: InviteFriendActivity <br/>
 * Function: 邀请好友界面.<br/>
 *
 */

@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
    @ViewById(R.id.tv_invitation)
    TextView mTvInvitation;
    @ViewById(R.id.tv_invite_text)
    TextView mTvInviteText;
    /**
     * Stays null until myInvitation succeeds. getWeb and the share buttons depend on it being
     * non-empty.
     */
    private String invitation = null;
    private UMWeb web;
    //友盟分享监听器
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            toast("分享成功啦");

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            toast("分享取消了");

        }
    };

    @AfterViews
    void initUI() {
        //状态栏背景色修改
        StatusUtil.setStatus(this, "#FFFFFF", true);
        //从本地缓存中读取user的userId
        ACache.get(this).getAsString("user_id");
        //获取用户邀请码
        getInvitation();


    }

    /**
     * 功能描述:
     * 获取用户邀请码
     **/

    private void getInvitation() {
        // The user id is read again from the cache for each request and passed on as it is, even
        // when it is null.
        String userId = ACache.get(this).getAsString("user_id");
        apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {

            @Override
            protected void onApiCallback(HttpResponse httpResponse, MyInvitationModel result) {
                super.onApiCallback(httpResponse, result);
                // On code "10000", the code is stored and shown. The invite sentence is the first
                // string resource, then the count, then the second resource, so a count of 3 falls
                // between the two texts.
                if (httpResponse.isSuccessful() && result.code.equals("10000")) {
                    invitation = result.getData().getR1_Invitation();
                    mTvInvitation.setText(result.getData().getR1_Invitation());
                    String inviteNum = result.getData().getSendnum();
                    mTvInviteText.setText(getText(R.string.invite_text_1).toString() + inviteNum + getText(R.string.invite_text_2).toString());
                }
            }
        });
    }

    /**
     * onClick:(点击事件). <br/>
     *
     * @param view
     */
    @Click({R.id.iv_back, R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone})
    void onClick(View view) {
        switch (view.getId()) {
            // The back icon is handled here by closing the screen.
            case R.id.iv_back:
                finish();
                break;
            //微信好友
            case R.id.iv_weixin:
                UMWeb weixin = getWeb();
                if (weixin != null && !TextUtils.isEmpty(invitation)) {
                    // Only the WeChat friends share adds the invitation code as text. The other
                    // platforms send just the web link media.
                    new ShareAction(InviteFriendActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                            .withMedia(weixin).withText(invitation).setCallback(umShareListener)
                            .share();
                }

                break;
            //朋友圈
            case R.id.iv_pengyou:
                UMWeb pengyou = getWeb();
                // getWeb returns null whenever invitation is empty, so this null check alone
                // requires the same condition as the other branches.
                if (pengyou != null) {
                    new ShareAction(InviteFriendActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withMedia(pengyou).setCallback(umShareListener)
                            .share();
                }
                break;
            //qq好友
            case R.id.iv_qq:
                UMWeb qq = getWeb();
                if (qq != null && !TextUtils.isEmpty(invitation)) {
                    new ShareAction(InviteFriendActivity.this).setPlatform(SHARE_MEDIA.QQ)
                            .withMedia(qq).setCallback(umShareListener)
                            .share();
                }
                break;
            //qq空间
            case R.id.iv_qq_zone:
                UMWeb qq_zone = getWeb();
                if (qq_zone != null && !TextUtils.isEmpty(invitation)) {
                    new ShareAction(InviteFriendActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                            .withMedia(qq_zone).setCallback(umShareListener)
                            .share();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 功能描述:
     * 获取UMWeb对象
     **/
    public UMWeb getWeb() {
        // Returns null before the invitation code has loaded, which is what turns early share taps
        // into no-ops.
        if (TextUtils.isEmpty(invitation)) {
            return null;

        }
        // The share link is built once and reused; only the link carries the encoded code, and the
        // first-build branch returns the same web as the line after it.
        if (web == null) {
            // The code is URL-encoded into the query string with the platform default charset, so
            // a code like AB 12 becomes AB+12.
            web = new UMWeb("http://share.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + URLEncoder.encode(invitation));
            web.setTitle("好友邀请");//标题
            // The thumbnail is the app's own mipmap icon, wrapped as Umeng share media.
            web.setThumb(new UMImage(InviteFriendActivity.this, R.mipmap.icon));  //缩略图
            web.setDescription("结伴骑行，相约旧识的路。");//描述
            return web;
        }
        return web;

    }
}
