/*
 * Shows the summary of a finished ride and, when the ride carries a red packet, checks for
 * qualifying places nearby before the packet can be claimed. Once the views are ready, it sends
 * the ride-summary and invitation requests together. The summary fills cost, time and balance.
 * When the gift is not "0", it also stores the position, search radius and destination types, and
 * a delayed handler message turns those into a map POI search. The search results fill poiList,
 * which controls whether the gift dialog opens and sets the "riding_status" cache entry. A claim,
 * the back key or the back button removes that entry. The invitation code, once loaded, builds the
 * one share link used by all four share targets.
 */
package com.obroro.piaoyang.controller.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.controller.map.ShareDialog;
import com.obroro.piaoyang.controller.my.RouteDetailActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.DefaultHttpUIDelegate;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.MyInvitationModel;
import com.obroro.piaoyang.model.RideFinishModel;
import com.obroro.piaoyang.model.RouteDetailModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {

    private String logPath = "    RideFinishActivity  ";

    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    @ViewById(R.id.tv_ride_time)
    TextView mTvTime;
    @ViewById(R.id.tv_ride_cost)
    TextView mTvCost;
    @ViewById(R.id.tv_coupon_used)
    TextView mTvCoupanUsed;
    @ViewById(R.id.layout_page)
    LinearLayout mLayPage;
    @ViewById(R.id.tv_gift)
    TextView mTvGift;


    private String routeId;
    /**
     * Result code handed to the caller through setResult, whether the user leaves by the back key
     * or the back button.
     */
    public static final int RIDE_FINISH = 2;

    private ACache mACache;
    private String userId;
    /**
     * Kept as fields so onDestroy can hide their progress dialogs if the requests are still
     * running.
     */
    private DefaultHttpUIDelegate closingDelegate = null;
    private HttpUIDelegate loadingDelegete = null;

    private PoiSearch poiSearch;
    private PoiSearch.Query query;
    private LatLonPoint latLng;
    /**
     * Category names built by getDestination and joined with "|" into the POI type filter.
     */
    private List<String> desList;
    private PoiSearch.SearchBound searchBound;
    /**
     * Gift amount from the summary: empty or "0" means no red packet, otherwise it is shown in the
     * dialog after "¥".
     */
    private String gift;
    /**
     * Search radius kept as text and parsed by Integer.valueOf in the handler, so a non-numeric
     * value throws there.
     */
    private String range;

    GiftDialog giftDialog = null;
    ShareDialog dialog = null;

    /**
     * Only message 1 is handled; it is sent just after desList, latLng and range are set, so they
     * are not null when it runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 1:
                    // Joins the names, e.g. ["公交站","学校"] gives "公交站|学校|", and the trailing bar is
                    // removed to give "公交站|学校".
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < desList.size(); i++) {
                        stringBuilder.append(desList.get(i) + "|");
                    }
                    // With an empty desList the builder stays empty, no search runs and the gift
                    // label keeps its placeholder text.
                    if (stringBuilder.length() >= 1) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        doSearchQuery(stringBuilder.toString(), latLng, Integer.valueOf(range));
                    }
                    break;

            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closingDelegate != null) {
            // Each delegate is handed the same message string it was shown with.
            closingDelegate.hideDialog(null, getString(R.string.closing));
        }
        if (loadingDelegete != null) {
            loadingDelegete.hideDialog(null, getString(R.string.loading));
        }
        if (giftDialog != null) {
            giftDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // A POI search still waiting does not run for a screen that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @AfterViews
    void initUI() {
        CamelBikeFragment.flag = 1;
        mACache = ACache.get(this);
        // May be null; the summary request is still sent with it, while getInvitation returns
        // early.
        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mTvGift.setTextColor(Color.parseColor("#999999"));
        getRideFinishInfo();
        getInvitation();
    }

    ArrayList<PoiItem> poiList = new ArrayList<>();

    private void getRideFinishInfo() {
        // onPoiSearched only appends, so the list is cleared before a new summary load.
        poiList.clear();
        closingDelegate = new DefaultHttpUIDelegate(RideFinishActivity.this, toast);
        apiHelper.rideFinish(userId, closingDelegate, getString(R.string.closing), new ApiCallback<RideFinishModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RideFinishModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    // Only code "10000" fills the page, and only this branch makes mLayPage
                    // visible; any other code shows codeMsg.
                    if (data.code.equals("10000")) {
                        String rideTime = data.getData().getR2_RideTime();
                        String amount = data.getData().getR1_Amount();
                        String balance = data.getData().getR5_Balance();
                        String tickInfo = data.getData().getTickInfo();
                        routeId = data.getData().getR3_RouteId();
                        gift = data.getData().getR4_Gift();


                        if (amount != null) {
                            mTvCost.setText(amount);
                        }

                        // Time gets a 分 suffix and balance a 元 suffix; a null value would print as
                        // "null".
                        mTvTime.setText(rideTime + "分");
                        mTvBalance.setText(balance + "元");
                        // Only the presence of tickInfo matters; its content is not shown.
                        if (tickInfo != null) {
                            mTvCoupanUsed.setText(getText(R.string.coupon_used).toString());
                        }
                        // A ride with a red packet looks for the places nearby that make it
                        // claimable.
                        if (!"0".equals(gift)) {
                            double latitude = data.getData().getR6_Position().getLatitude();
                            double longitude = data.getData().getR6_Position().getLongitude();
                            // Range and position are read only when a gift exists, which is the
                            // only case where the handler message is sent.
                            range = data.getData().getR8_Range();
                            latLng = new LatLonPoint(latitude, longitude);
                            desList = getDestination(data.getData().getR7_Destination());

                            // This placeholder stays until a successful search result replaces it.
                            mTvGift.setText("查询中");
                            mTvGift.setTextColor(Color.parseColor("#999999"));
                            // Start the nearby POI search after a short delay
                            handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
                        }
                        mLayPage.setVisibility(View.VISIBLE);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }


    @Click({R.id.layout_gift, R.id.layout_route, R.id.tv_share})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                // Matches onKeyDown: the riding_status entry is cleared and RIDE_FINISH is
                // returned before finishing.
                mACache.remove("riding_status");
                setResult(RIDE_FINISH);
                finish();
                break;
            case R.id.layout_route:
                // routeId is set only by a successful summary, so earlier taps do nothing.
                if (!TextUtils.isEmpty(routeId)) {
                    getRouteDetail(routeId);
                }
                break;
            case R.id.layout_gift:
                // No dialog is shown without a gift value and at least one POI.
                if (TextUtils.isEmpty(gift) || "0".equals(gift) || poiList == null || poiList.size() <= 0) {
                } else if (poiList.size() > 0) {
                    // A new dialog is built on each tap, and onDestroy dismisses only the latest
                    // one. With gift "5" the card reads "¥5". Only type 1, a claim on a finished
                    // card, calls getGift.
                    giftDialog = new GiftDialog(this, "¥" + gift, new GiftDialog.OnCustomDialogListener() {
                        @Override
                        public void back(int typ) {
                            if (typ == 1) {
                                getGift();
                            }
                        }
                    });
                    giftDialog.show();
                }
                break;
            case R.id.tv_share:
                // The share dialog is built once, anchored to the bottom at full width, and reused
                // on later taps.
                if (dialog == null) {
                    dialog = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
                        @Override
                        public void back(View v) {
                            switch (v.getId()) {
                                case R.id.iv_weixin:
                                    // getWeb returns null until the invitation code has loaded, so
                                    // a tap before then shares nothing.
                                    UMWeb web = getWeb();
                                    if (web != null) {
                                        new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(umShareListener).share();
                                    }
                                    break;
                                case R.id.iv_pengyou:
                                    UMWeb web2 = getWeb();
                                    if (web2 != null) {
                                        new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web2).setCallback(umShareListener).share();
                                    }
                                    break;
                                case R.id.iv_qq:
                                    UMWeb web3 = getWeb();
                                    if (web3 != null) {
                                        new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.QQ).withMedia(web3).setCallback(umShareListener).share();
                                    }
                                    break;
                                case R.id.iv_qq_zone:
                                    UMWeb web4 = getWeb();
                                    if (web4 != null) {
                                        new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.QZONE).withMedia(web4).setCallback(umShareListener).share();
                                    }
                                    break;
                            }
                        }
                    });
                    Window window = dialog.getWindow();
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.popWindow_animation);
                    // Removing the decor padding lets the MATCH_PARENT width reach the screen
                    // edges.
                    window.getDecorView().setPadding(0, 0, 0, 0);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(lp);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                }
                dialog.show();
                break;
        }
    }

    private void getGift() {
        // Only code "10000" changes state; any other response leaves the packet claimable and
        // shows no message.
        apiHelper.getGift(userId, getHttpUIDelegate(), "领取中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals("10000")) {
                        toast("领取成功");
                        // Emptying poiList makes later gift taps open no dialog, so the packet
                        // cannot be claimed twice from this screen.
                        poiList.clear();
                        mTvGift.setText("已领取");
                        mACache.remove("riding_status");
                    }
                }
            }
        });
    }

    /**
     * Turns a comma-separated list of codes into category names, e.g. "1,3" gives ["公交站","学校"];
     * null gives an empty list. Both branches give the same result for a single code.
     */
    private List<String> getDestination(String destination) {
        List<String> desList = new ArrayList<>();
        if (destination != null) {
            if (destination.indexOf(",") == -1) {
                desList.add(getDes(destination));
            } else {
                String[] des = destination.split(",");
                for (int i = 0; i < des.length; i++) {
                    desList.add(getDes(des[i]));
                }
            }
        }
        return desList;
    }

    private String getDes(String str) {
        String result = "";
        // A non-numeric part throws NumberFormatException here and stops the summary callback.
        int type = Integer.parseInt(str);
        // Codes 1 to 5 map to names. Any other number gives "", which still joins the filter, so
        // "1,9" becomes "公交站|".
        switch (type) {
            case 1:
                result = "公交站";
                break;
            case 2:
                result = "地铁站";
                break;
            case 3:
                result = "学校";
                break;
            case 4:
                result = "医院";
                break;
            case 5:
                result = "银行";
                break;
        }
        return result;
    }


    /**
     * Searches by type only (empty keyword) in the fixed city 深圳, fetching the first page of at
     * most 10 results. When a point is given, the search is limited to a circle of radius juli
     * around it.
     */
    private void doSearchQuery(String type, LatLonPoint latLonPoint, int juli) {
        query = new PoiSearch.Query("", type, "深圳");
        query.setPageSize(10);
        query.setPageNum(0);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        if (latLonPoint != null) {
            searchBound = new PoiSearch.SearchBound(latLonPoint, juli);
            poiSearch.setBound(searchBound);
        }
        poiSearch.searchPOIAsyn();
    }


    @Override
    public void onPoiSearched(PoiResult poiResult, int resultCode) {
        // Only result code 1000 is handled; any other code leaves the placeholder text in place.
        if (resultCode == 1000) {
            if (poiResult != null) {
                ArrayList<PoiItem> pois = poiResult.getPois();
                // Only the first page is fetched, so poiList holds at most 10 places from one
                // search.
                poiList.addAll(pois);
                if (poiList.size() > 0) {
                    mTvGift.setText("未领取");
                    mTvGift.setTextColor(Color.parseColor("#ff584b"));
                    // Stored while an unclaimed red packet exists; a claim or leaving the screen
                    // removes it.
                    mACache.put("riding_status", "2");
                } else {
                    mTvGift.setText("未获得红包");
                    mACache.remove("riding_status");
                }
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }


    private void getRouteDetail(String routeId) {
        String userId = mACache.getAsString("user_id");
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(), "加载中", new ApiCallback<RouteDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RouteDetailModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals("10000")) {
                        RouteDetailModel.Data routeData = data.getData();
                        if (routeData != null) {
                            Intent intent = new Intent(RideFinishActivity.this, RouteDetailActivity.class);
                            intent.putExtra("detail", routeData);
                            startActivity(intent);
                        }
                    } else {
                        toast("获取行程详情失败");
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit as the back button, so riding_status is always cleared
        // when leaving this way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mACache.remove("riding_status");
            setResult(RIDE_FINISH);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built once by getWeb after the invitation loads and reused for every share target.
     */
    private UMWeb web;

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
    private String invitation = null;

    private void getInvitation() {
        String userId = ACache.get(this).getAsString("user_id");
        loadingDelegete = getHttpUIDelegate();
        String token = mACache.getAsString("access_token");
        // Without a user id, delegate or token, no request is sent, invitation stays null and
        // sharing stays disabled.
        if (userId == null || loadingDelegete == null || token == null) {
            return;
        } else {
            apiHelper.myInvitation(userId, loadingDelegete, getString(R.string
                    .loading), new ApiCallback<MyInvitationModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if (data.code.equals("10000")) {
                            // Read later by getWeb; it stays null if the request fails or returns
                            // another code.
                            invitation = data.getData().getR1_Invitation();
                        }
                    }
                }
            });
        }
    }

    public UMWeb getWeb() {
        if (TextUtils.isEmpty(invitation)) {
            return null;
        } else {
            // Built on the first call only, so the link keeps the code it was first made with.
            if (web == null) {
                // The code is URL-encoded so it stays valid inside the query string; this
                // single-argument form uses the platform default charset.
                String invitation = URLEncoder.encode(this.invitation);
                web = new UMWeb("http://app.example/index.php?s=" +
                        "/home/Notice/index.html&file=share_download&code=" + invitation);
                web.setTitle("好友邀请");
                web.setThumb(new UMImage(this, R.mipmap.icon));
                web.setDescription("结伴骑行，相约旧识的路。");
            }
            return web;
        }

    }

}
