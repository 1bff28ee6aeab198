/*
 * Shows one finished ride. It reads a serialized RouteDetailModel.Data from the launching intent,
 * fills the summary text views, and draws the ride on the embedded map. If the ride has a distance
 * and at least two recorded GPS points, the points go to the trace client for correction, and the
 * corrected points become start and end markers plus a polyline. With exactly one point only that
 * point is marked; without a usable distance the device is located once and its position is marked
 * instead. An invitation code is fetched in the background and built into the share link that the
 * share dialog sends to the chosen platform, while the lifecycle overrides forward each callback
 * to the MapView.
 */
package com.obroro.piaoyang.controller.my;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.map.LocationTask;
import com.obroro.piaoyang.controller.map.OnLocationGetListener;
import com.obroro.piaoyang.controller.map.ShareDialog;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.MyInvitationModel;
import com.obroro.piaoyang.model.PositionEntity;
import com.obroro.piaoyang.model.RouteDetailModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.ImageLoaderManager;
import com.obroro.piaoyang.util.StatusUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RouteDetailActivity extends BaseBackActivity {
    private static final String TAG = "RouteDetailActivity";
    /**
     * Taken from the MapView in initUI; every marker and the polyline are added to this instance.
     */
    private AMap mAMap;
    private MapView mapView;
    private Marker startMarker;
    /**
     * Kept as a field because initUI both displays it and tests it to decide whether a route can
     * be drawn.
     */
    private String distance = null;//骑行距离
    /**
     * Share payload built on the first getWeb call and returned unchanged for every later share.
     */
    private UMWeb web;
    /**
     * One listener serves all four share actions; result, error and cancel each show a toast, and
     * start does nothing.
     */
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
    private TextView mTvTime;
    private TextView mTvDistance;
    private TextView mTvBikeNo;
    private TextView mTvCost;
    private TextView mTvPhone;
    private TextView mTvSave;
    private TextView mTvShare;
    private CircleImageView mIvPhoto;
    private ACache mACache;
    /**
     * Stays null until getInvitation's callback succeeds; getWeb replaces it with its URL-encoded
     * form, or with "" when still null.
     */
    private String invitation = null;
    /**
     * Written by the single-location callback in getCurrentPosition; both stay 0 until a fix
     * arrives.
     */
    double mlatitude = 0;//纬度
    double mlongitude = 0;//经度

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routedetail);
        // The cache must exist before initUI, which reads the cached user info from it for the
        // avatar.
        mACache = ACache.get(this);
        initUI(savedInstanceState);
    }

    /**
     * 初始化视图
     */
    void initUI(Bundle savedInstanceState) {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs onCreate with the saved state before getMap is called further down.
        mapView.onCreate(savedInstanceState);
        // The launching intent must carry "detail"; if it is missing, getSerializableExtra returns
        // null and the getter on the next line throws a NullPointerException.
        RouteDetailModel.Data data = (RouteDetailModel.Data) getIntent().getSerializableExtra("detail");
        String phone = data.getR1_Phone();
        String bikeNo = data.getR2_biekNo();
        String time = data.getR3_RideTime();
        String cost = data.getR4_Expense();
        String save = data.getR6_Save();
        distance = data.getR5_Distance();
        mIvPhoto = (CircleImageView) findViewById(R.id.iv_photo);
        // The avatar comes from the user info cached under "user_info", such as the object
        // VerifyFinishActivity stores, not from the ride data; with nothing cached the layout's
        // default image stays.
        UserInfoModel.Data userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
        //加载头像
        if (userData != null) {
            String url = userData.getR1_User().getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                url = url.replaceAll("\\\\/", "/");
                ImageLoaderManager.setLoadPhoto(url, mIvPhoto);
            }
        }
        mTvPhone = (TextView) findViewById(R.id.tv_phone);
        mTvBikeNo = (TextView) findViewById(R.id.tv_bikeno);
        mTvTime = (TextView) findViewById(R.id.tv_ride_time);
        mTvCost = (TextView) findViewById(R.id.tv_ride_cost);
        mTvSave = (TextView) findViewById(R.id.tv_ride_save);
        mTvDistance = (TextView) findViewById(R.id.tv_distance);
        mTvShare = (TextView) findViewById(R.id.tv_share);
        mTvShare.setOnClickListener(this);
        // setText skips null or empty values, so those views keep whatever text the layout gives
        // them.
        setText(mTvPhone, phone);
        setText(mTvBikeNo, bikeNo);
        setText(mTvTime, time);
        setText(mTvCost, cost);
        setText(mTvSave, save);
        setText(mTvDistance, distance);
        //获取骑行轨迹
        if (mAMap == null) {
            mAMap = mapView.getMap();
            mAMap.getUiSettings().setTiltGesturesEnabled(false);//禁止俯视手势
            mAMap.getUiSettings().setZoomControlsEnabled(false);//关闭控制缩放
            mAMap.getUiSettings().setRotateGesturesEnabled(false);//禁止旋转地图
        }
        // A route is attempted only when the distance is not null, "" or "0" and at least one
        // location exists; otherwise a toast explains and the current device position is marked
        // instead.
        if (distance != null && !"".equals(distance) && !"0".equals(distance) && (data.getR7_Locations() != null && data.getR7_Locations().size() != 0)) {
            if (data.getR7_Locations().size() == 1) {//只有一个点时直接标记出来
                if (data.getR7_Locations().size() == 1) {
                    addNormalMarker(data.getR7_Locations().get(0).getLatitude(), data.getR7_Locations().get(0).getLongitude());
                }
            } else if (data.getR7_Locations().size() != 0) {
                // With two or more points the camera centres on the first point at zoom 15, after
                // converting it from GPS into the map's coordinates, while the trace query runs
                // asynchronously.
                RouteDetailModel.Data.R7_Locations start = data.getR7_Locations().get(0);
                LatLng startPoint = new LatLng(start.getLatitude(), start.getLongitude());
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convert(startPoint, CoordinateConverter.CoordType.GPS), 15));
                addRouteLine(data.getR7_Locations());//绘制起终点与折线图
            } else {
                toast(getText(R.string.get_rout_failed).toString());
                getCurrentPosition();
            }
        } else {
            toast(getText(R.string.no_distance).toString());
            getCurrentPosition();
        }
        // Started on every open, independent of which map branch ran above.
        getInvitation();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_share://进行分享
                // Each share icon starts a share of the same getWeb() payload to a different
                // platform; clicks on other ids in the dialog do nothing.
                final ShareDialog dialog = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.iv_weixin:
                                new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_pengyou:
                                new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq:
                                new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq_zone:
                                new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                        }
                    }
                });
                // The window is set up before show(): bottom gravity, zero decor padding and
                // MATCH_PARENT width make the dialog a full-width panel at the bottom, entering
                // with the pop animation.
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
                window.setWindowAnimations(R.style.popWindow_animation); //添加动画
                window.getDecorView().setPadding(0, 0, 0, 0);

                WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
                lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
                window.setAttributes(lp);

                // A touch outside or the back key closes the dialog without sharing.
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
                break;
        }
    }

    /**
     * A null view or null or empty text leaves the view unchanged instead of clearing it.
     */
    private void setText(TextView textView, String text) {//设置内容文本
        if (textView != null && !TextUtils.isEmpty(text))
            textView.setText(text);
    }

    /**
     * Converts every stored point into a TraceLocation and sends the whole list to a new trace
     * client; nothing is drawn until onFinished delivers the corrected points.
     */
    private void addRouteLine(List<RouteDetailModel.Data.R7_Locations> r7_locations) {//画起终点与轨迹线条
        final LBSTraceClient client = new LBSTraceClient(getApplicationContext());
        final List<TraceLocation> traceLocation = new ArrayList<>();
        for (int i = 0; i < r7_locations.size(); i++) {
            TraceLocation loc = getTraceLocation(r7_locations.get(i));
            traceLocation.add(loc);
        }
        // Trace ids 0 and 1 tell the full query apart from the two-point retry in the shared
        // listener; the stored points are GPS and are moved into the map's coordinates.
        client.queryProcessedTrace(0, traceLocation, LBSTraceClient.TYPE_GPS, new TraceListener() {
            @Override
            public void onRequestFailed(int degree, String reason) {
                // 纠偏失败时只用起点和终点重试一次
                if (degree == 0 && traceLocation.size() > 2) {
                    List<TraceLocation> traceLocation1 = new ArrayList<>(2);
                    traceLocation1.add(traceLocation.get(0));
                    traceLocation1.add(traceLocation.get(traceLocation.size() - 1));
                    client.queryProcessedTrace(1, traceLocation1, LBSTraceClient.TYPE_GPS, this);
                }
            }

            @Override
            public void onTraceProcessing(int i, int i1, List<LatLng> list) {

            }

            @Override
            public void onFinished(int i, List<LatLng> list, int i1, int i2) {
                // Markers use the corrected list, so its first and last points become the start
                // and end shown, and the polyline covers every corrected point in order.
                addStartMarker(list.get(0));
                addEndMarker(list.get(list.size() - 1));
                drowPoluLine(list);
            }
        });
    }

    /**
     * Copies only latitude and longitude; other TraceLocation fields keep their defaults.
     */
    private TraceLocation getTraceLocation(RouteDetailModel.Data.R7_Locations r7_locations) {//生成轨迹点坐标信息
        TraceLocation loc = new TraceLocation();
        loc.setLatitude(r7_locations.getLatitude());
        loc.setLongitude(r7_locations.getLongitude());
        return loc;
    }

    /**
     * Draws one polyline of width 13 in a single colour through the points in list order.
     */
    private void drowPoluLine(List<LatLng> list) {//画出轨迹线条
        mAMap.addPolyline(new PolylineOptions()
                .addAll(list).width(13)
                .color(Color.parseColor("#537edc")));
    }

    /**
     * 坐标转换
     *
     * @param sourceLatLng 待转换坐标点 LatLng类型
     * @return 目标经纬度
     */
    private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coord) {
        // A new converter is made per call; the source type and the point must both be set before
        // convert() produces the result.
        CoordinateConverter converter = new CoordinateConverter(this);
        // CoordType.GPS 待转换坐标类型
        converter.from(coord);
        // sourceLatLng待转换坐标点 LatLng类型
        converter.coord(sourceLatLng);
        // 执行转换操作
        LatLng desLatLng = converter.convert();
        return desLatLng;
    }

    /**
     * Info windows are disabled, so tapping the marker does not show its "起点" title.
     */
    protected void addStartMarker(LatLng startPoint) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.start_position);
        startMarker = mAMap.addMarker(new MarkerOptions().position(startPoint)
                .icon(bitmapDescriptor)
                .infoWindowEnable(false).title("起点"));
    }

    /**
     * Same as addStartMarker but with the end icon and the "终点" title; the reference is stored in
     * startMarker as well.
     */
    protected void addEndMarker(LatLng endPoint) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.end_position);
        startMarker = mAMap.addMarker(new MarkerOptions().position(endPoint)
                .icon(bitmapDescriptor)
                .infoWindowEnable(false).title("终点"));
    }


    /**
     * The MapView has no lifecycle of its own; each activity callback here and below is forwarded
     * to it after the super call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map restore its state through the bundle passed to mapView.onCreate in initUI.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map's resources when the screen is destroyed.
        mapView.onDestroy();
    }

    /**
     * Reads the user id from the cache; invitation is set only when the response succeeds and its
     * code equals "10000", otherwise it keeps its current value.
     */
    private void getInvitation() {//获取邀请口令
        String userId = ACache.get(this).getAsString("user_id");
        apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        invitation = data.getData().getR1_Invitation();
                    }
                }
            }
        });
    }
    /**
     * 获取分享信息
     */
    public UMWeb getWeb() {
        // Built on the first call only, so the invitation value present at that moment is what
        // goes into the link.
        if (web == null) {
            // URLEncoder.encode uses the platform default charset and form encoding, e.g. "a b"
            // becomes "a+b"; a null invitation becomes "", leaving the code parameter empty.
            invitation = invitation == null ? "" : URLEncoder.encode(invitation);
            web = new UMWeb("http://app.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + invitation);
            web.setTitle("好友邀请");//标题
            web.setThumb(new UMImage(this, R.mipmap.icon));
            web.setDescription("结伴骑行，相约旧识的路。");
        }
        return web;
    }

    private void getCurrentPosition() {//定位当前位置
        // Asks for one location fix; the callback stores the coordinates and marks them, and
        // reverse geocoding results are ignored.
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.setOnLocationGetListener(new OnLocationGetListener() {
            @Override
            public void onLocationGet(PositionEntity entity) {
                mlatitude = entity.latitue;
                mlongitude = entity.longitude;
                addNormalMarker(mlatitude, mlongitude);
            }

            @Override
            public void onRegecodeGet(PositionEntity entity) {

            }
        });
        locationTask.startSingleLocate();
    }

    /**
     * Moves the camera to the GPS-converted point at zoom 15 and adds a marker with the generic
     * position icon and the "起点" title.
     */
    private void addNormalMarker(double mlatitude, double mlongitude) {
        LatLng startPoint = new LatLng(mlatitude, mlongitude);
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convert(startPoint, CoordinateConverter.CoordType.GPS), 15));//地图将中心移动到定位点并且缩放级别
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_position);
        startMarker = mAMap.addMarker(new MarkerOptions().position(startPoint)
                .icon(bitmapDescriptor)
                .infoWindowEnable(false).title("起点"));
    }

}
