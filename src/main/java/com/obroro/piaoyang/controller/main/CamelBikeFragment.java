/*
 * Shows a map of nearby bikes around a start point that follows the map center, lets a logged-in
 * user tap a bike to plan a walking route and reserve it, and switches the screen into a riding
 * view while a ride is active. Location fixes (onLocationGet) and finished camera moves set
 * myPosition and mStartPosition, which feed getNearbyBike; its server answer becomes bike markers
 * held by mBikeManager. Login, ride and reservation state live in ACache under "access_token",
 * "user_id", "riding_status", "book_flag" and "book_number", so they outlast the fragment, while
 * fields such as isRiding, isRoute and mWalkRouteResult hold the on-screen state. Subscribed event
 * methods report unlock success, ride info and ride errors between onCreate and onDestroy. A
 * reservation runs a countdown to the server's expiry stamp, and a ride is closed through the
 * Bluetooth account screen started by getMac.
 */
package com.obroro.piaoyang.controller.main;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseFragment;
import com.obroro.piaoyang.controller.callcenter.BugSubmitActivity_;
import com.obroro.piaoyang.controller.callcenter.IllegallyParkActivity_;
import com.obroro.piaoyang.controller.callcenter.UnlockingActivity_;
import com.obroro.piaoyang.controller.callcenter.UserServiceActivity_;
import com.obroro.piaoyang.controller.lock.CloseAccountByBluetoothActivity_;
import com.obroro.piaoyang.controller.lock.RideFinishActivity_;
import com.obroro.piaoyang.controller.lock.TimerService;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.map.BikeManager;
import com.obroro.piaoyang.controller.map.CustomAlertDialog;
import com.obroro.piaoyang.controller.map.LocationTask;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.controller.map.OnLocationGetListener;
import com.obroro.piaoyang.controller.map.RegeocodeTask;
import com.obroro.piaoyang.controller.map.SensorEventHelper;
import com.obroro.piaoyang.controller.map.ServiceDialog;
import com.obroro.piaoyang.controller.map.WalkRouteOverlay;
import com.obroro.piaoyang.controller.my.DepositActivity_;
import com.obroro.piaoyang.controller.my.IdentityVerifyActivity_;
import com.obroro.piaoyang.controller.wallet.RechargeActivity_;
import com.obroro.piaoyang.controller.wallet.RefundActivity_;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.Bike;
import com.obroro.piaoyang.model.BookRoute;
import com.obroro.piaoyang.model.CheckReserveModel;
import com.obroro.piaoyang.model.MacModel;
import com.obroro.piaoyang.model.NearbyBikeModel;
import com.obroro.piaoyang.model.PositionEntity;
import com.obroro.piaoyang.model.PositionItem;
import com.obroro.piaoyang.model.ReserveModel;
import com.obroro.piaoyang.model.RidingModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.AMapUtil;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.EventUtil;
import com.obroro.piaoyang.util.GCJ2WGS;
import com.obroro.piaoyang.util.NetUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own listener for clicks, location and reverse-geocode results, map load,
 * camera moves, marker taps, route search answers and the end of the reservation countdown.
 */
public class CamelBikeFragment extends BaseFragment implements
		View.OnClickListener, OnLocationGetListener, AMap.OnMapLoadedListener,
		AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
		RouteSearch.OnRouteSearchListener, CountdownView.OnCountdownEndListener {

	private static final String TAG = "CamelBikeFragment";
	private final static int ZOOM = 15;
	/**
	 * Static, so the value outlives this instance; set true by an unlock-success event, by ride
	 * info with status 1 and by checkRideState seeing status 1, and it decides back-key, marker
	 * and refresh behavior.
	 */
	public static boolean isRiding = false;
	/**
	 * Used as the title of both the own-location marker and the riding marker.
	 */
	public final static String LOCATION_MARKER_FLAG = "mylocation";
	/**
	 * Same text as the title literal given to the start marker in addMarkersToMap.
	 */
	public final static String START_POSITION_MARKER_FLAG = "startposition";
	/**圆圈区域落在屏幕的半径*/
	private final static double RADIUS = 1000;
	/**
	 * Alpha 10 of 255 gives an almost clear blue fill, while the stroke uses alpha 180 so the ring
	 * stays visible.
	 */
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int GO_TO_RIDE_FINISH = 0x01;
	public static int flag = 1;
	private static final float DISTANCE_MOVE = 100f;
	/**
	 * Static descriptors for the bike marker icons, made again on each nearby-bike answer before
	 * the markers are built.
	 */
	public static BitmapDescriptor bitmapDescriptorNormal = null;
	public static BitmapDescriptor bitmapDescriptorGift = null;
	/**
	 * Matched against every String event in getRideError; only this value ends the ride view.
	 */
	public static String RIDE_FINISH = "ride_finish";
	public static String RIDE_NET_ERROR = "2";
	/**
	 * Keys of the extras that getMac puts on the intent for the Bluetooth account-closing screen.
	 */
	public static String intentOrderNumber = "1";
	public static String intentMac = "2";
	public static String intentBikeNumber = "3";
	public static String intentKey = "4";
	public static String intentAmount = "5";
	public static String intentUerId = "6";
	/**显示GPS位置*/
	public final static int SHOW = 1;
	/**隐藏GPS位置*/
	public final static int HIDE = 2;
	/**显示view*/
	private View view;
	private TextView tvNoCharge = null, tvScanCode = null, tvRefresh = null,
			tvReLocate = null, tvService = null;
	/**地图对象*/
	private MapView mMapView;
	/**高德地图对象*/
	private AMap mAmap;
	/**方向传感器辅助工具类*/
	private SensorEventHelper mSensorHelper;
	/**当前点坐标*/
	private LatLng myPosition;
	/**定位任务对象*/
	private LocationTask mLocationTask;
	/**位置*/
	private Marker mLocMarker;
	/**是否第一次定位*/
	private boolean mFirst = false;
	/**地址解析*/
	private RegeocodeTask mReGeocodeTask;
	/**路线搜索*/
	private RouteSearch mRouteSearch;
	/**终点坐标*/
	private LatLng mEndPosition;
	/**起点坐标*/
	private LatLng mStartPosition;
	/**返回结果*/
	private WalkRouteResult mWalkRouteResult;
	/**步行路线图层*/
	private WalkRouteOverlay walkRouteOverlay;
	/**
	 * True once a walking route is drawn; while true, addMarkersToMap does nothing and camera
	 * moves no longer shift the start point.
	 */
	private boolean isRoute = false;
	/**地址*/
	private TextView mTvAddress;
	/**距离*/
	private TextView mTvDistance;
	/**时间*/
	private TextView mTvTime;
	/**骑行显示*/
	private LinearLayout mLayRiding;
	/**骑行距离*/
	private TextView mTvRideDis;
	/**骑行时间*/
	private TextView mTvRideTime;
	/**骑行费用*/
	private TextView mTvRideCost;
	/**骑行节省*/
	private TextView mTvRideSave;
	/**骑行车辆*/
	private TextView mTvRideBike;
	/**服务对话框*/
	private ServiceDialog dialog;
	/**刷新*/
	private ImageView mIvRefresh;
	/**服务*/
	private ImageView mIvService;
	/**当前位置*/
	private ImageView mIvMyPosition;
	/**扫码*/
	private LinearLayout mLayScan;
	/**地图气泡*/
	private LinearLayout mLayPop;
	/**预定车辆名称*/
	private TextView mTvReserveBike;
	/**预约倒计时*/
	private CountdownView mCvCountdownView;
	/**布局显示预约按钮*/
	private LinearLayout mLayReserve;
	/**布局倒计时*/
	private LinearLayout mLayCountDown;
	/**预约*/
	private Button mBtnReserve;
	/** 地图上骑行的车辆位置*/
	private Marker mRideMarker;
	/** 地图上起点位置*/
	private Marker mPositionMark;
	/** 定位成功后圆圈*/
	private Circle mCircle;
	private  List<Bike> gdList;
	/** 自定义加载图标loading框*/
	private CustomAlertDialog customAlertDialog;
	/**
	 * Holds the bike markers on mAmap; filled from optionList and cleared when a ride starts or
	 * the server reports no bikes or an error.
	 */
	private BikeManager mBikeManager;
	private MyCustomDialog mDialog;
	private Button mBtnLogin;
	/**
	 * Set in onAttach only when the host implements OnFragmentListener; onLocationGet passes each
	 * address to it.
	 */
	private OnFragmentListener mCallback;

	private ACache mAcache;
	/**
	 * True from startRefresh until handlerRefresh fires, so the spin lasts at least the
	 * refresh_time resource value.
	 */
	private boolean showRefresh;

	/**
	 * Fires refresh_time after startRefresh; the spin stops here only if the bike request already
	 * answered, otherwise getNearbyBike's callback stops it, so the animation lasts until both
	 * have happened. The same handler runs the canmove reset posted by moveToStartPosition.
	 */
	private Handler handlerRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showRefresh = false;
			if (!isRefresh) {
				stopRefresh();
			}

		}
	};
	/**各种Marker图标*/
	private ArrayList<MarkerOptions> optionList = null;

	private String logPath = "    CamelBikeFragment   ";
	/**
	 * Set by startRefresh and cleared by any answer to getNearbyBike, success or not.
	 */
	private boolean isRefresh = false;
	/**
	 * Guards against overlapping nearby-bike requests; set just before the request and cleared in
	 * its callback.
	 */
	private boolean isGetingBike = false;
	/**
	 * These two flags mark a fetch the user caused, so only those fetches show the no-bike toast
	 * in toastNoBike.
	 */
	private boolean refreshClicked = false;
	private boolean isCameraChange = false;
	/**
	 * Lets the first small camera move (300 m or less) still fetch bikes once.
	 */
	private boolean firstChange = true;
	private boolean isreserving = false;
	private MyCustomDialog customDialogReserveLimit = null;
	/**
	 * With normalHandler, makes the scan button ignore taps for doubleClickDelay milliseconds
	 * after one is taken.
	 */
	private boolean isclicked = false;

	/**
	 * Clears isclicked when the delayed preventDoubleClick message arrives, opening the scan
	 * button again.
	 */
	private Handler normalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case preventDoubleClick: {
					isclicked = false;//可重新点击
					break;
				}
			}
		}
	};

	private final int preventDoubleClick = 0x0;

	/**
	 * In milliseconds; 1000 means a second tap within one second of the first is dropped.
	 */
	private long doubleClickDelay = 1000;//双击间隔自定义
	/**
	 * Set by a back press while booked; the cancel dialog and checkCanUse pass it to cancelBook,
	 * which then finishes the activity.
	 */
	private boolean isExist = false;
	/**
	 * True between onSaveInstanceState and the next onResume; onDestroy keeps "book_number" in the
	 * cache only while it is true.
	 */
	private boolean isSaveInstance = false;
	/**
	 * False for 3000 ms after moveToStartPosition so moveToMyPosition, including the one a
	 * location fix triggers, cannot pull the camera off the chosen start.
	 */
	private boolean canmove = true;
	/**
	 * Time of the last back press that showed the exit hint; a second press within 2000 ms
	 * finishes the activity.
	 */
	long exitTime = 0;
	TextView tvAdreess = null;
	String getBikeNo = null;
	/**
	 * Last address from a location fix; written into the reservation popup when a bike is reserved
	 * or a booking is redrawn.
	 */
	String address = null;
	//常量
	private String RIDE_STATE = "riding_status";
	private String REFUND_TYPE = "refund_type";

	//Fragment生命周期方法
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept in a field, so inflating, map setup and listener wiring run
		// only on the first call.
		super.onCreateView(inflater, container, savedInstanceState);
		LayoutInflater layoutinflater = getLayoutInflater(savedInstanceState);
		if (view == null) {
			view = layoutinflater.inflate(R.layout.layout_camelbike, container, false);
			tvRefresh = (TextView) view.findViewById(R.id.tv_refresh);
			tvReLocate = (TextView) view.findViewById(R.id.tv_relocation);
			tvService = (TextView) view.findViewById(R.id.tv_service);
			tvNoCharge = (TextView) view.findViewById(R.id.tv_no_charge);
			tvScanCode = (TextView) view.findViewById(R.id.tv_scan_code);
			mAcache = ACache.get(getActivity());
			initLocation();
			initMap(savedInstanceState);
			mReGeocodeTask = new RegeocodeTask(getActivity());
			mRouteSearch = new RouteSearch(getActivity());
			mRouteSearch.setRouteSearchListener(this);
			tvScanCode.setOnClickListener(this);
			tvNoCharge.setOnClickListener(this);
		}
		// A reused view may still sit in its old parent; adding a view that already has a parent
		// throws IllegalStateException, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		// After a restart with an active booking, the bike number saved in onSaveInstanceState is
		// used to draw the booking again.
		if (isBook()) {
			checkBook(mAcache.getAsString("book_number"));
		}
		return view;
	}

	/**
	 * 初始化地图
	 */
	private void initMap(Bundle savedInstanceState) {
		mMapView = (MapView) view.findViewById(R.id.map);
		// MapView needs each lifecycle call forwarded; onResume, onPause, onDestroy and
		// onSaveInstanceState here do the same.
		mMapView.onCreate(savedInstanceState);
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			//设置地图上倾角手势是否可用
			mAmap.getUiSettings().setTiltGesturesEnabled(false);
			//设置缩放按钮是否显示
			mAmap.getUiSettings().setZoomControlsEnabled(false);
			mAmap.getUiSettings().setRotateGesturesEnabled(false);
			mAmap.setOnMapLoadedListener(this);
			mAmap.setOnCameraChangeListener(this);
			mAmap.setOnMarkerClickListener(this);
			// Restores the camera from the position and zoom that onSaveInstanceState wrote;
			// without both, the map only zooms to level 15.
			if (savedInstanceState != null &&
					savedInstanceState.getParcelable("position") != null &&
					savedInstanceState.getFloat("zoom") > 0) {
				mAmap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) savedInstanceState.getParcelable("position"),
						savedInstanceState.getFloat("zoom")));
			} else {
				mAmap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM));
			}
		}
		// Registered here and again in onResume, and unregistered in onPause and onDestroy.
		mSensorHelper = new SensorEventHelper(getActivity());
		mSensorHelper.registerSensorListener();
		if (mBikeManager == null) {
			mBikeManager = new BikeManager(mAmap);
		}
		mIvMyPosition = (ImageView) view.findViewById(R.id.iv_my_position);
		mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
		mIvService = (ImageView) view.findViewById(R.id.iv_service);
		mLayScan = (LinearLayout) view.findViewById(R.id.layout_scancode);
		mCvCountdownView = (CountdownView) view.findViewById(R.id.tv_countDown);
		mCvCountdownView.setOnCountdownEndListener(this);
		mIvService.setOnClickListener(this);
		mLayScan.setOnClickListener(this);
		mIvRefresh.setOnClickListener(this);
		mIvMyPosition.setOnClickListener(this);
		// These bind the popup, riding and dialog views that onResume and the listeners use, so
		// they must run before the fragment resumes.
		initDialog();
		initPop();
		initRiding();
	}

	/**
	 * 初始化骑行
	 */
	private void initRiding() {
		mLayRiding = (LinearLayout) view.findViewById(R.id.layout_riding);
		mTvRideCost = (TextView) view.findViewById(R.id.tv_ride_cost);
		mTvRideTime = (TextView) view.findViewById(R.id.tv_ride_time);
		mTvRideSave = (TextView) view.findViewById(R.id.tv_ride_save);
		mTvRideDis = (TextView) view.findViewById(R.id.tv_ride_dis);
		mTvRideBike = (TextView) view.findViewById(R.id.tv_ride_no);
	}

	/**
	 * 初始化弹出动画
	 */
	private void initPop() {
		mLayPop = (LinearLayout) view.findViewById(R.id.layout_pop);
		mTvAddress = (TextView) view.findViewById(R.id.tv_address);
		mTvDistance = (TextView) view.findViewById(R.id.tv_distance);
		mTvTime = (TextView) view.findViewById(R.id.tv_time);
		mTvReserveBike = (TextView) view.findViewById(R.id.tv_reserve_bike);
		mLayReserve = (LinearLayout) view.findViewById(R.id.layout_reserve);
		mLayCountDown = (LinearLayout) view.findViewById(R.id.layout_count_down);
		mBtnReserve = (Button) view.findViewById(R.id.btn_reserve);
		// Same view id as mTvAddress, so the located address and the reverse-geocoded end address
		// both write one text view.
		tvAdreess = (TextView) view.findViewById(R.id.tv_address);
		mBtnLogin = (Button) view.findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(this);
		mBtnReserve.setOnClickListener(this);
		view.findViewById(R.id.btn_cancel_book).setOnClickListener(this);
	}

	/**
	 * 初始化服务对话框
	 */
	private void initDialog() {
		// A bottom sheet of service choices; the trouble and illegal-parking reports need a
		// located position and do nothing before the first fix.
		dialog = new ServiceDialog(getActivity(), new ServiceDialog.OnClickDialogListener() {
			@Override
			public void back(View view) {
				switch (view.getId()) {
					case R.id.layout_unlocking:
						//帮我开锁
						startActivity(new Intent(getActivity(), UnlockingActivity_.class));
						break;
					case R.id.layout_trouble:
						if (myPosition != null) {
							//车辆异常
							Intent intent = new Intent(getActivity(), BugSubmitActivity_.class);
							intent.putExtra("latitude", myPosition.latitude);
							intent.putExtra("longitude", myPosition.longitude);
							startActivity(intent);
						}
						break;
					case R.id.layout_illegally_park:
						//车辆违停
						if (myPosition != null) {
							Intent intent = new Intent(getActivity(), IllegallyParkActivity_.class);
							intent.putExtra("latitude", myPosition.latitude);
							intent.putExtra("longitude", myPosition.longitude);
							startActivity(intent);
						}
						break;
					case R.id.layout_more:
						//更多
						startActivity(new Intent(getActivity(), UserServiceActivity_.class));
						break;
				}
			}
		});
		// Pins the dialog to the bottom at full width with no padding, sliding in with the
		// popWindow animation.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.popWindow_animation);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		showLoginBtn();
		getFocus();
		if (mSensorHelper == null) {
			mSensorHelper = new SensorEventHelper(getActivity());
		}
		mSensorHelper.registerSensorListener();
		// The server ride check runs only for a logged-in user; it may switch the screen into the
		// riding view.
		if (checkLogin()) {
			checkRideState();
		}
		isSaveInstance = false;
		// Location starts on every resume; onPause stops it unless a ride is running.
		mLocationTask.startLocate();
		// Coming back idle with a route still drawn removes the route and puts the start marker
		// back at the map center.
		if (!isRiding && !isBook()) {
			if (mAmap != null) {
				if (mWalkRouteResult != null) {
					walkRouteOverlay.removeFromMap();
					isRoute = false;
					addMarkersToMap();
				}
			}
		}
	}

	/**
	 * 检查登录条件显示登录Btn
	 */
	private void showLoginBtn() {
		// An empty or missing token shows the login button in place of the reserve button.
		String accessToken = mAcache.getAsString("access_token");
		if (TextUtils.isEmpty(accessToken)) {
			mBtnLogin.setVisibility(View.VISIBLE);
			mBtnReserve.setVisibility(View.GONE);
		} else {
			mBtnLogin.setVisibility(View.GONE);
			mBtnReserve.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理返回键逻辑
	 */
	private void getFocus() {
		// The root view must be focusable and hold focus to receive key events, so this runs on
		// each resume.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				//按键弹起事件
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						consumed = true;
						if (isRiding) {
							if ((System.currentTimeMillis() - exitTime) > 2000) {
								toast(getText(R.string.exit_hint).toString());
								exitTime = System.currentTimeMillis();
							} else {
								getActivity().finish();
							}
						} else if (isBook()) {
							isExist = true;
							showCancelDialog();
						} else {
							if (mWalkRouteResult != null) {
								mWalkRouteResult = null;
								walkRouteOverlay.removeFromMap();
								isRoute = false;
								addMarkersToMap();
								moveToStartPosition();
								cancelRoute();
							} else {
								if ((System.currentTimeMillis() - exitTime) > 2000) {
									toast(getText(R.string.exit_hint).toString());
									exitTime = System.currentTimeMillis();
								} else {
									getActivity().finish();
								}
							}
						}
					}
				}
				return consumed;
			}
		});
	}

	/**
	 * 开锁成功后回调
	 *
	 * @param status
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getLockStatus(String status) {
		// The same event toggles the mode. When idle it enters the riding view: the booking is
		// cancelled, route and bikes cleared, the ride marker and start marker shown, and the
		// location marker and circle hidden. When already riding it marks the ride over and
		// reloads bikes once a finish has been seen. onMapLoaded also calls this directly when the
		// cached state is "1".
		if (status.equals("unlocking_success")) {
			if (!isRiding) {
				if (isBook()) {
					cancelBook();
				}
				if (mWalkRouteResult != null) {
					walkRouteOverlay.removeFromMap();
					isRoute = false;
				}
				mLayPop.clearAnimation();
				mBikeManager.clearBike();
				if (mRideMarker != null) {
					mRideMarker.setVisible(true);
				}
				if (mLocMarker != null) {
					mLocMarker.setVisible(false);
				}
				if (mCircle != null) {
					mCircle.setVisible(false);
				}
				if (mPositionMark != null && !mPositionMark.isVisible()) {
					mPositionMark.setVisible(true);
				}
				isRiding = true;
			} else {
				isRiding = false;
				if (haGonFinish) {
					if (mStartPosition != null && !isGetingBike) {
						getNearbyBike(mStartPosition);
					}
				}
			}
			// Bikes are cleared on both branches before the timer service connection is made.
			mBikeManager.clearBike();
			TimerService.getConnect(getActivity());
		}
	}

	/**
	 * Set true when a ride end is seen in getRidingInfo or checkRideState; nothing here sets it
	 * back.
	 */
	private boolean haGonFinish = false;

	/**
	 * 刷新数据后骑行信息回调
	 *
	 * @param data
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getRidingInfo(RidingModel.Data data) {
		// Status 1 keeps the riding view current and stores the order and bike numbers that getMac
		// needs; any other status ends the ride: the timer service stops, the state becomes "2",
		// bikes are reloaded and the ride-finish screen opens.
		if (data.getR5_Status() == 1) {
			mAcache.put(RIDE_STATE, "1");
			showRiding(data);
			orderNumber = data.getR7_LogId();
			bikeNumber = data.getR6_BikeNo();
			isRiding = true;
		} else {
			isRiding = false;
			stopService();
			mAcache.put(RIDE_STATE, "2");
			mAcache.remove(Config.p2_LogId);
			hideRiding();
			haGonFinish = true;
			if (mStartPosition != null) {
				if (!isGetingBike) {
					getNearbyBike(mStartPosition);
				}
			}
			Intent intent = new Intent(getActivity(), RideFinishActivity_.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * 错误消息
	 *
	 * @param str
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getRideError(String str) {
		// Every String event reaches this method as well as getLockStatus; only RIDE_FINISH clears
		// the ride state and sends the user to log in.
		if (!TextUtils.isEmpty(str)) {
			if (str.equals(RIDE_FINISH)) {
				mAcache.remove(RIDE_STATE);
				stopService();
				hideRiding();
				toast("骑行异常");
				goToLogin(true);
			}
		}
	}

	/**
	 * 点击获取列表中item的坐标
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnSelectItem(PositionItem item) {
		// A picked list position becomes the new start point and the camera moves there at zoom
		// 20; with a null item the bikes are fetched around the old start point.
		if (isBook()) {
			toast("已有预约单车");
		} else if (isRiding) {
			toast("骑行中");
		} else {
			if (mAmap != null) {
				if (mWalkRouteResult != null) {
					walkRouteOverlay.removeFromMap();
					isRoute = false;
					addMarkersToMap();
				}
				if (item != null) {
					addMarkersToMap(item.getLatitue(), item.getLongitude());
					mStartPosition = new LatLng(item.getLatitue(), item.getLongitude());
					moveToStartPosition(20);
				}
				cancelRoute();
				if (!isGetingBike) {
					getNearbyBike(mStartPosition);
				}
			}
		}
	}

	/**
	 * 显示骑行信息
	 *
	 * @param data
	 */
	private void showRiding(RidingModel.Data data) {
		// Values are shown with units appended: kilometers, minutes, yuan and grams. The scan
		// button is swapped for the no-charge button, whose tap runs getMac.
		mTvRideDis.setText(data.getR1_Distance() + "千米");
		mTvRideTime.setText(data.getR2_RideTime() + "分");
		mTvRideCost.setText(data.getR3_RideCost() + "元");
		mTvRideSave.setText(data.getR4_Save() + "克");
		mTvRideBike.setText(data.getR6_BikeNo());
		mLayRiding.setVisibility(View.VISIBLE);
		if (tvNoCharge.getVisibility() != View.VISIBLE) {
			tvNoCharge.setVisibility(View.VISIBLE);
		}
		if (tvScanCode.getVisibility() == View.VISIBLE) {
			tvScanCode.setVisibility(View.GONE);
		}
	}

	/**
	 * 当骑行结束后，隐藏骑行数据视图
	 */
	private void hideRiding() {
		mLayRiding.setVisibility(View.GONE);
		if (tvNoCharge.getVisibility() == View.VISIBLE) {
			tvNoCharge.setVisibility(View.GONE);
		}
		if (tvScanCode.getVisibility() != View.VISIBLE) {
			tvScanCode.setVisibility(View.VISIBLE);
		}
		// If the location marker or circle is not made yet, the NullPointerException is caught and
		// the lines after it are skipped.
		addMarkersToMap();
		try {
			if (mRideMarker != null) {
				mRideMarker.setVisible(false);
			}
			mLocMarker.setVisible(true);
			mCircle.setVisible(true);
		} catch (NullPointerException e) {
		}

	}

	//---------------------------------车辆逻辑-----------------------------------
	/**
	 * 停止后台定时服务
	 */
	public void stopService() {
		// Stops the timer service both through TimerService.stop and by stopping its intent.
		TimerService.stop(getActivity());
		Intent intent = new Intent(getActivity(), TimerService.class);
		getActivity().stopService(intent);
	}

	/**
	 * 刷新附近自行车
	 */
	private void getNearbyBike(final LatLng start) {
		// Needs both a start point and a location fix; without either nothing is requested and
		// isGetingBike stays as it was.
		if (start == null || myPosition == null) return;
		String userId = mAcache.getAsString("user_id");
		//高德坐标转换为GPS84坐标
		double[] latLng = GCJ2WGS.gcj02_To_Gps84(start.latitude, start.longitude);
		LatLng gpsLatLng = new LatLng(latLng[0], latLng[1]);

		HttpUIDelegate delegate = getHttpUIDelegate();
		if (!checkLogin() || userId == null || delegate == null) return;
		isGetingBike = true;
		apiHelper.getNearby(userId, gpsLatLng.latitude, gpsLatLng.longitude, getHttpUIDelegate(), "", new ApiCallback<NearbyBikeModel>() {

			protected void onApiCallback(HttpResponse response, NearbyBikeModel data) {
				super.onApiCallback(response, data);
				if (response.isSuccessful()) {
					if (data == null) return;
					// "10000" draws the bikes, "10001" leaves the riding view, and any other code
					// shows the server message; each of these clears old bikes when no new ones
					// are drawn.
					if (data.code.equals("10000")) {
						List<NearbyBikeModel.Data.R1_BikeList> bikeList = data.getData().getR1_BikeList();
						if (bikeList != null && bikeList.size() > 0) {
							if (mBikeManager == null) return;
							if (optionList != null) {
								optionList.clear();
							}
							// Makes the normal icon descriptor again until its bitmap is non-null;
							// nothing else ends the loop.
							do {
								bitmapDescriptorNormal = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike);
								Bitmap bitmap = bitmapDescriptorNormal.getBitmap();
								if (bitmap != null) {
									break;
								}
							} while (true);
							if (bitmapDescriptorGift == null) {
								bitmapDescriptorGift = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike_gift);
							}
							do {
								bitmapDescriptorGift = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike_gift);
								Bitmap bitmap = bitmapDescriptorGift.getBitmap();
								if (bitmap != null) {
									break;
								}
							} while (true);
							// Each answer replaces the marker list; optionList was cleared above.
							optionList = getMarkOptionsList(bikeList, bitmapDescriptorGift, bitmapDescriptorNormal);
							mBikeManager.addBikeOptiption(optionList);
						} else {
							toastNoBike();
							mBikeManager.clearBike();
						}
					} else if ("10001".equals(data.code)) {
						hideRiding();
						mBikeManager.clearBike();
					} else {
						toast(data.codeMsg);
						mBikeManager.clearBike();
					}
				}
				// Runs for every answer, successful or not, so the refresh flags and the in-flight
				// guard are reset even on failure.
				isRefresh = false;
				if (!showRefresh) {
					stopRefresh();
				}
				isGetingBike = false;
				// The circle is made on the first answer and then moved to the new start point and
				// radius.
				if (mCircle == null) {
					addCircle(start, RADIUS);
				} else {
					mCircle.setCenter(start);
					mCircle.setRadius(RADIUS);
				}
			}
		});
	}

	/**
	 * 获取自行车
	 *
	 * @param bikeList
	 */

	private ArrayList<Bike> getBikeList(List<NearbyBikeModel.Data.R1_BikeList> bikeList) {
		// Builds Bike objects in map coordinates; a bike has a gift unless hasGift is "0", and its
		// destination codes are decoded by getDestination.
		ArrayList<Bike> mList = new ArrayList<>();
		for (int i = 0; i < bikeList.size(); i++) {
			List<String> des = getDestination(bikeList.get(i).getDestination());
			LatLng gdLatLng = GCJ2WGS.gps84_To_Gcj02(bikeList.get(i).getLatitude(), bikeList.get(i).getLongitude());
			mList.add(new Bike(bikeList.get(i).getBikeNo(), gdLatLng, !bikeList.get(i).getHasGift().equals("0"), des, bikeList.get(i).getPower()));
		}
		return mList;
	}

	/**
	 * 获取Marker列表
	 *
	 * @param bikeList
	 * @param bitmapDescriptorNormal
	 * @return
	 */
	private ArrayList<MarkerOptions> getMarkOptionsList(List<NearbyBikeModel.Data.R1_BikeList>
				 bikeList, BitmapDescriptor bitmapDescriptorGift, BitmapDescriptor bitmapDescriptorNormal) {
		// An empty list returns null. Each marker's title is the bike number, which
		// getReserveMarkerNo reads back; the snippet is the power value, the icon is the gift icon
		// unless hasGift is "0", and the anchor is the bottom center. Bikes without a number are
		// logged and left out.
		ArrayList<MarkerOptions> optionList = new ArrayList<MarkerOptions>(bikeList.size());
		if (bikeList.size() <= 0) {
			optionList = null;
		} else {
			for (int i = 0; i < bikeList.size(); ++i) {
				NearbyBikeModel.Data.R1_BikeList bike = bikeList.get(i);
				MarkerOptions options = new MarkerOptions();
				String bikeNumber = bike.getBikeNo();
					MarkerOptions option = options.title(bikeNumber).snippet(bike.getPower()).
							icon("0".equals(bike.getHasGift()) ? bitmapDescriptorNormal : bitmapDescriptorGift).
							position(GCJ2WGS.gps84_To_Gcj02(bike.getLatitude(), bike.getLongitude())).
							setFlat(true).anchor(0.5f, 1.0f).infoWindowEnable(false);
					if (bikeNumber != null) {
						optionList.add(option);
					} else {
						Log.e("mTag", "getMarkOptionsList bikeNumber == null ");
					}
			}
		}
		return optionList;
	}

	/**
	 * Splits comma-separated codes, so "1,3" gives a bus stop and a school; a value with no comma
	 * yields one entry.
	 */
	private List<String> getDestination(String destination) {
		List<String> desList = new ArrayList<>();
		if (destination.indexOf(",") == -1) {
			desList.add(getDes(destination));
		} else {
			String[] des = destination.split(",");
			for (int i = 0; i < des.length; i++) {
				desList.add(getDes(des[i]));
			}
		}
		return desList;
	}

	private String getDes(String str) {
		String result = "";
		// Non-numeric text makes parseInt throw NumberFormatException; codes other than 1 to 5
		// give an empty string.
		switch (Integer.parseInt(str)) {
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

	//--------------------------生命周期---------------------------------
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with EventUtil.unregister in onDestroy, which bounds the window in which the
		// @Subscribe methods receive events.
		EventUtil.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Location keeps running while riding so the ride marker keeps following the user.
		if (mLocationTask != null && !isRiding) {
			mLocationTask.stopLocate();
		}
		if (mSensorHelper != null) {
			mSensorHelper.unRegisterSensorListener();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
		// A reserved bike number is saved to the cache so onCreateView can redraw the booking
		// after the restart.
		String bookNum = mTvReserveBike.getText().toString();
		if (!TextUtils.isEmpty(bookNum) && isBook()) {
			mAcache.put("book_number", bookNum);
		}
		isSaveInstance = true;
		// initMap reads this position and zoom back to restore the camera.
		outState.putParcelable("position", mStartPosition);
		CameraPosition cameraPosition = mAmap.getCameraPosition();
		if (cameraPosition != null) {
			outState.putFloat("zoom", cameraPosition.zoom);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// After this the map is gone and mAmap is null, so no map call may follow.
		mAmap.clear();
		mAmap = null;
		if (mSensorHelper != null) {
			mSensorHelper.unRegisterSensorListener();
			mSensorHelper.setCurrentMarker(null);
			mSensorHelper = null;
		}
		stopService();
		mLocationTask.stopLocate();
		mLocationTask.onDestroy();
		mLocationTask = null;
		EventUtil.unregister(this);
		// Drops the pending spin-stop message and canmove reset so they do not run after destroy.
		handlerRefresh.removeCallbacksAndMessages(null);
		// Without a saved state the fragment is not coming back, so the saved bike number is
		// dropped.
		if (!isSaveInstance) {
			if (mAcache.getAsString("book_number") != null) {
				mAcache.remove("book_number");
			}
		}
	}

	/**
	 * 按下刷新按钮：检查骑行状态，获取附近单车
	 */
	private void startRefresh() {
		// On the first press it sets the flags, schedules the minimum spin, starts the animation,
		// checks ride state and fetches bikes; while a refresh is already running it only fetches
		// again when no request is in flight.
		if (!isRefresh) {
			isRefresh = true;
			showRefresh = true;
			handlerRefresh.sendEmptyMessageDelayed(0, getResources().getInteger(R.integer.refresh_time));
			mIvRefresh.startAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.progressbar_rotate));
			if (!isChecking) {
				checkRideState();
			}
			if (mStartPosition != null && !isGetingBike && checkLogin()) {
				getNearbyBike(mStartPosition);
			} else {
				Log.w("mTag", logPath + "无法获取附近单车   mStartPosition!=null    ?   " + (mStartPosition != null) + "    isGetting Bike?   " + isGetingBike + "isLogin " + checkLogin());
			}
		} else {
			if (mStartPosition != null && !isGetingBike) {
				getNearbyBike(mStartPosition);
			}
		}
	}

	/** 停止刷新，移除动画*/
	private void stopRefresh() {
		mIvRefresh.clearAnimation();
	}

	/**
	 * 刷新位置*/
	private void addMarkersToMap() {
		// The 0,0 position only seeds a new marker; the marker is then pinned to the map center.
		addMarkersToMap(0, 0);
	}

	/**
	 * Skipped while a route is drawn, so the route's own markers stay.
	 */
	private void addMarkersToMap(double latitude, double longitude) {
		if (!isRoute) {
			if (mPositionMark == null) {
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.setFlat(true);
				markerOptions.title("startposition");
				markerOptions.anchor(0.5f, 1.0f);
				markerOptions.position(new LatLng(latitude, longitude));
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.location_start)));
				mPositionMark = mAmap.addMarker(markerOptions);
			}
			mPositionMark.setZIndex(100);
			mPositionMark.setClickable(false);
			mPositionMark.setInfoWindowEnable(false);
			if (!mPositionMark.isVisible()) {
				mPositionMark.setVisible(true);
			}
			// Pins the start marker to the view center in pixels, so it marks the camera target
			// that onCameraChangeFinish takes as mStartPosition.
			mPositionMark.setPositionByPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
		}
	}

	//------------------------------视图监听-------------------------------------
	@Override
	public void onClick(View view) {
		// Refresh needs no ride, a login and no booking; it then clears any route, recenters on
		// the start point, hides the popup and refreshes.
		switch (view.getId()) {
			case R.id.iv_refresh:
				if (isRiding) {
					toast(getString(R.string.riding));
					break;
				}
				if (!checkLogin()) {
					goToLogin(true);
					break;
				}
				if (isBook()) {
					toast(getString(R.string.cancel_reserve));
					break;
				} else {
					if (mAmap != null) {
						if (mWalkRouteResult != null) {
							walkRouteOverlay.removeFromMap();
							isRoute = false;
							addMarkersToMap();
						}
						moveToStartPosition();
						cancelRoute();
					}
				}
				refreshClicked = true;
				startRefresh();
				break;
			// Blocked while booked; a drawn route is cleared, the start marker is restored only
			// when not riding, and the camera goes to the user's position.
			case R.id.iv_my_position:
				if (isBook()) {
					toast("请先取消预约");
					break;
				} else {
					if (mAmap != null) {
						if (mWalkRouteResult != null) {
							walkRouteOverlay.removeFromMap();
							isRoute = false;
							if (!isRiding) {
								addMarkersToMap();
							}

						}
						moveToMyPosition();
						cancelRoute();

					}
				}
				break;
			case R.id.tv_scan_code: {
				// Example by cached state: "2" goes on to checkCanUse; missing or "0" asks the
				// server and ends this tap; "1" shows the riding view; any other value does
				// nothing.
				if (!isclicked) {
					isclicked = true;
					normalHandler.sendEmptyMessageDelayed(preventDoubleClick, doubleClickDelay);
					String str = mAcache.getAsString("access_token");
					if (TextUtils.isEmpty(str)) {
						startActivity(new Intent(getActivity(), LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
						break;
					}
					if (!"2".equals(mAcache.getAsString(RIDE_STATE))) {
						String lockState = mAcache.getAsString(RIDE_STATE);
						if (lockState == null || "0".equals(lockState)) {
							if (!isChecking) {
								checkRideState();
							}
							break;
						}
						if ("1".equals(lockState)) {
							toast(getString(R.string.riding));
							if (mLayRiding.getVisibility() != View.VISIBLE) {
								mLayRiding.setVisibility(View.VISIBLE);
							}
							if (tvNoCharge.getVisibility() != View.VISIBLE) {
								tvNoCharge.setVisibility(View.VISIBLE);
							}
							if (tvScanCode.getVisibility() == View.VISIBLE) {
								tvScanCode.setVisibility(View.GONE);
							}
						}
						break;
					}
					checkCanUse();
				}
				break;
			}
			case R.id.tv_no_charge: {
				getMac();
				break;
			}
			case R.id.iv_service:
				if (checkLogin()) {
					dialog.show();
				} else {
					toast("请登录后再试");
				}
				break;
			case R.id.btn_login: {
				startActivity(new Intent(getActivity(), LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;
			}
			case R.id.btn_reserve: {
				// The bike number is found by matching the route's target to a marker on screen;
				// with no match no reservation is made.
				if (mWalkRouteResult != null) {
					LatLonPoint target = mWalkRouteResult.getTargetPos();
					LatLonPoint start = mWalkRouteResult.getStartPos();
					if (mAmap != null) {
						final String bikeNo = getReserveMarkerNo(target);
						if (!TextUtils.isEmpty(bikeNo)) {
							if (address != null) {
								tvAdreess.setText(address);
							}
							mTvReserveBike.setText(bikeNo);
							reserveBike(bikeNo, start, target);
						}
					}
				}
				break;
			}
			case R.id.btn_cancel_book: {
				// The dialog's text says three reservations a day are allowed; only the confirm
				// button cancels.
				mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
						"取消预定", "每天可预约3次，确认取消么？",
						new MyCustomDialog.OnCustomDialogListener() {
							@Override
							public void back(View view) {
								switch (view.getId()) {
									case R.id.btn_confirmd:
										cancelBook();
										break;
								}
							}
						});
				mDialog.show();
				break;
			}
		}
	}

	/**
	 * 检查能否使用单车
	 */
	private void checkCanUse() {
		// Needs user id, UI delegate and token; otherwise nothing is asked.
		String userId = mAcache.getAsString("user_id");
		HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
		String acessToken = mAcache.getAsString("access_token");
		if (userId == null || httpUIDelegate == null || acessToken == null) return;
		apiHelper.getUserStatus(userId, httpUIDelegate, "", new ApiCallback<UserStatusModel>() {
			@Override
			protected void onApiCallback(HttpResponse response, UserStatusModel data) {

				if (response.isSuccessful()) {
					if (data != null) {
						if (data.code.equals("10000")) {
							String refoundType = data.getData().getR2_RefundType();
							String userState = data.getData().getR1_Status();
							// The user status is cached under the key "0"; on a change the refund
							// type is stored only for status "1" and removed otherwise.
							if (!userState.equals(mAcache.getAsString("0"))) {
								mAcache.put("0", userState);
								if ("1".equals(userState)) {
									mAcache.put(REFUND_TYPE, (refoundType));
								} else {
									mAcache.remove(REFUND_TYPE);

								}
							}
							// Status "1" routes by refund type to deposit or refund screens, "2"
							// to identity verification, and "3" checks the balance: "0.00" passes
							// and opens the scanner after any booking is cancelled, while "-1.5"
							// opens recharge.
							if ("1".equals(userState)) {
								if ("1".equals(refoundType)) {
									toast("请完成押金认证");
									startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
								} else if ("2".equals(refoundType)) {
									toast(R.string.refounding);
									startActivity(new Intent(getActivity(), RefundActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
								} else if ("3".equals(refoundType)) {
									toast(getString(R.string.aready_refound));
									startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
								}
							} else if ("2".equals(userState)) {
								toast(R.string.no_veriyfy);
								startActivity(new Intent(getAppActivity(), IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
							} else if ("3".equals(userState)) {
								if (Float.parseFloat(data.getData().getR3_Balance()) >= 0) {
									if (isBook()) {
										cancelBook(exist());
									}
									goToScan();
								} else {
									toast(getString(R.string.no_enouth_money));
									startActivity(new Intent(getActivity(), RechargeActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
								}
							} else {
								toast("userState=" + userState);
							}
						} else {
							toast(data.codeMsg);
						}
					}
				}
			}
		});
	}

	private boolean exist() {
		return isExist;
	}

	/**
	 * 手机取消预约提示
	 */
	private void showCancelDialog() {
		// Made anew each time, as the cancel button makes its own, so its answer keeps the flag.
		mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
				"取消预定", "每天可预约3次，确认取消么？", new MyCustomDialog.OnCustomDialogListener() {
			@Override
			public void back(View view) {
				switch (view.getId()) {
					case R.id.btn_confirmd:
						cancelBook(exist());
						break;
				}
				// The exit flag of a back press holds only for this answer.
				isExist = false;
			}
		});
		mDialog.show();
	}

	/**
	 *去扫码，可使用就跳转
	 */
	private void goToScan() {
		// The scanner is told it was opened from the main screen through the "source" extra.
		startActivity(new Intent(getActivity(), MipcaCaptureActivity.class).putExtra("source", "main"));
	}
	private void goToLogin(boolean isSingle) {
		Intent intent = new Intent(getAppActivity(), LoginActivity_.class);
		if (isSingle) {
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		startActivity(intent);
	}
	/**
	 * 获取预定车辆名字
	 */
	private String getReserveMarkerNo(LatLonPoint target) {
		// Each on-screen marker's position is rounded to six decimals and compared exactly with
		// the route target, so 30.1234567 becomes 30.123457; the first match's title is the bike
		// number, and null means no match.
		String markerTitle = null;
		List<Marker> markers = mAmap.getMapScreenMarkers();
		if (markers != null && markers.size() != 0) {
			for (Marker marker : markers) {
				DecimalFormat df = new DecimalFormat("#.000000");
				String latitude = df.format(marker.getPosition().latitude);
				String longitude = df.format(marker.getPosition().longitude);
				if (Double.valueOf(latitude) == target.getLatitude() &&
						Double.valueOf(longitude) == target.getLongitude()) {
					markerTitle = marker.getTitle();
					break;
				}
			}
		}
		return markerTitle;
	}

	/**
	 * 预约单车
	 */
	private void reserveBike(final String bikeNo, final LatLonPoint start, final LatLonPoint target) {
			// The confirm button reserves; the cancel button only closes the dialog.
			customDialogReserveLimit = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"},
					"提示信息", getString(R.string.reserve_limit),
					new MyCustomDialog.OnCustomDialogListener() {
						@Override
						public void back(View view) {
							switch (view.getId()) {
								case R.id.btn_confirmd:
									//预约车辆
									String userId = mAcache.getAsString("user_id");
									if (userId == null || bikeNo == null || mAcache.getAsString("access_token") == null)
										return;
									// The stamp comes in seconds and is stored as milliseconds in
									// a BookRoute with the route's start and target. A stamp 900 s
									// ahead starts a 900000 ms countdown and swaps the reserve
									// button for the countdown.
									apiHelper.reserveBike(userId, bikeNo, getHttpUIDelegate(), "预约中", new ApiCallback<ReserveModel>() {
										@Override
										protected void onApiCallback(HttpResponse response, ReserveModel fdata) {
											super.onApiCallback(response, fdata);
											if (response.isSuccessful()) {
												if (fdata != null) {
													if (fdata.code.equals("10000")) {
														if (fdata != null) {
															Long timeStemp = fdata.getData().getR1_Timestamp();
															mAcache.put("book_flag", new BookRoute(bikeNo,
																	start.getLatitude(), start.getLongitude(),
																	target.getLatitude(), target.getLongitude(),
																	timeStemp * 1000));
															mCvCountdownView.start(timeStemp * 1000 - System.currentTimeMillis());
															mLayReserve.setVisibility(View.GONE);
															mLayCountDown.setVisibility(View.VISIBLE);
														}
													} else {
														toast(fdata.codeMsg);
													}
												}
											}
										}
									});
									break;
								case R.id.btn_canceld:
									customDialogReserveLimit.dismiss();

									break;
							}
						}
					});
		customDialogReserveLimit.show();
	}

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		// Location fixes arrive in onLocationGet.
		mLocationTask = new LocationTask(getActivity());
		mLocationTask.setOnLocationGetListener(this);
	}

	/**
	 * 取消路线图层
	 */
	private void cancelRoute() {
		// Hides the popup only when shown; popDismiss sets it GONE once its animation ends.
		if (mLayPop.getVisibility() == View.VISIBLE) {
			popDismiss();
		}
	}

	/**
	 * 取消预约
	 */
	private void cancelBook() {
		cancelBook(false);
	}

	/**
	 * With isExist the countdown stops, the booking is dropped from the cache and the activity
	 * finishes whatever the server answered; otherwise only a "10000" answer resets the countdown,
	 * route and popup.
	 */
	private void cancelBook(final boolean isExist) {
		final String userId = mAcache.getAsString("user_id");
		apiHelper.cancelBook(userId, getHttpUIDelegate(), "加载中", new ApiCallback<BaseDTOModel>() {
			@Override
			protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
				super.onApiCallback(response, data);
				if (isExist) {
					if (!getActivity().isDestroyed()) {
						mCvCountdownView.stop();
						mAcache.remove("book_flag");
						getActivity().finish();
					}
				} else {
					if (response.isSuccessful()) {
						if (data != null) {
							if (data.code.equals("10000")) {
								mCvCountdownView.stop();
								mAcache.remove("book_flag");
								mLayCountDown.setVisibility(View.GONE);
								mLayReserve.setVisibility(View.VISIBLE);
								if (mAmap != null) {
									if (mWalkRouteResult != null) {
										walkRouteOverlay.removeFromMap();
										isRoute = false;
										isreserving = false;
									}
									cancelRoute();
								}
							} else {
								toast(data.codeMsg);
							}
						}
					}
				}
			}
		});
	}

	//---------------------------fragment相关回调---------------------------

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement OnFragmentListener leaves mCallback null.
		try {
			mCallback = (OnFragmentListener) context;
		} catch (Exception e) {
		}
	}

	/**
	 * fragment回传
	 */
	public interface OnFragmentListener {
		void address(String address);
		void back(int signal);
	}

	/**
	 * 地址回调，显示地址，跟新UI
	 */
	@Override
	public void onLocationGet(PositionEntity entity) {
		// The first fix while idle and not booked moves the camera to the user; later fixes only
		// update myPosition.
		address = entity.address;
		if (tvAdreess != null) {
			tvAdreess.setText(address);
		}
		if (myPosition == null && !isRiding && !isBook()) {
			myPosition = new LatLng(entity.latitue, entity.longitude);
			moveToMyPosition();
		} else {
			myPosition = new LatLng(entity.latitue, entity.longitude);
		}
		if (mLocMarker != null && mLocMarker.isVisible()) {
			mLocMarker.setPosition(myPosition);
		}
		mCallback.address(TextUtils.isEmpty(entity.address) ? "未知位置" : entity.address);
		// While riding the camera follows the user, and the ride marker, made on first need, moves
		// with each fix while the start marker is hidden.
		if (isRiding) {
			moveToMyPosition();
			if (mRideMarker == null) {
				addRidingMarker(myPosition);
			}
			mRideMarker.setPosition(myPosition);
			mRideMarker.setVisible(true);
			if (mPositionMark != null && mPositionMark.isVisible()) {
				mPositionMark.setVisible(false);
			}
		} else {
			if (mPositionMark != null) {
				if (!mPositionMark.isVisible()) {
					mPositionMark.setVisible(true);
				}
			}
			// The first idle fix makes the location marker and hands it to the sensor helper;
			// every later fix refetches bikes when logged in, not booked and no request is
			// running.
			if (!mFirst) {
				mFirst = true;
				if (mLocMarker == null) {
					addMarker(myPosition);
					mSensorHelper.setCurrentMarker(mLocMarker);
				}
			} else {
				if (!isGetingBike) {
					if (checkLogin() && !isBook() && mStartPosition != null) {
						getNearbyBike(mStartPosition);
					}
				}
			}
		}
	}

	public boolean isBook() {
		return isBook(mAcache, logPath);
	}

	/**
	 * The booking stamp under "book_flag" may be stored as a BookRoute, a string, a ReserveModel
	 * or a CheckReserveModel. Each form is read into one long of milliseconds and compared the
	 * same way.
	 */
	public static boolean isBook(ACache mAcache, String logPath) {
		// Example: a BookRoute stamp 60000 ms ahead returns true; an expired one returns false.
		Object o = mAcache.getAsObject("book_flag");
		long stamp=0;
		if (o != null) {
			if (o instanceof BookRoute) {
				stamp = ((BookRoute) o).getTimeStamp();
			} else if (o instanceof String) {
				try {
					stamp = Long.parseLong((String) o);
				}catch (NumberFormatException e){
				}
			}else if(o instanceof ReserveModel){
				stamp=((ReserveModel) o).getData().getR1_Timestamp() * 1000;
			} else if (o instanceof CheckReserveModel) {
				stamp = ((CheckReserveModel) o).getData().getR4_Timestamp() * 1000;
			}
		}
		// A reservation counts as active only while the stored stamp, in milliseconds (the
		// server's stamps are seconds), is later than the current time. A missing entry, an
		// unparseable string or an unknown type leaves the stamp at 0, so this returns false.
		return stamp>System.currentTimeMillis();
	}
	/**
	 * 检查预约单车
	 */
	private void checkBook(final String bikeNum) {
		// Without a saved bike number nothing is drawn or asked.
		if (bikeNum == null) return;
		Object bookFlag = mAcache.getAsObject("book_flag");
		if (bookFlag instanceof CheckReserveModel) {
			// A reservation cached by an earlier check is drawn at once; the server's answer
			// below draws it again.
			CheckReserveModel data = (CheckReserveModel) bookFlag;
			showBookRoute(data, bikeNum);
			Log.e("mtag", logPath + "! o instanceof BookRoute");
		}
		String userId = mAcache.getAsString("user_id");
		HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
		if (userId == null || httpUIDelegate == null) return;
		// The server's answer decides: a future stamp is cached and drawn, while an expired
		// booking or any other code puts the start marker back.
		apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
			@Override
			protected void onApiCallback(HttpResponse response, CheckReserveModel data) {
				super.onApiCallback(response, data);
				if (response.isSuccessful()) {
					if (data == null) return;
					if (data.code.equals("10000")) {
						Long timeStamp = data.getData().getR4_Timestamp();
						if (timeStamp * 1000 > System.currentTimeMillis()) {
							mAcache.put("book_flag", data);
							showBookRoute(data, bikeNum);
						} else {
							addMarkersToMap();
						}
					} else {
						addMarkersToMap();
					}
				}
			}
		});
	}

	private void showBookRoute(CheckReserveModel data, String bikeNum) {
		// The server stamp is in seconds; only a booking still in the future is drawn, with its
		// end point parsed from the server's latitude and longitude strings.
		Long timeStamp = data.getData().getR4_Timestamp();
		if (timeStamp * 1000 > System.currentTimeMillis()) {
			mEndPosition = new LatLng(Double.parseDouble(data.getData().getR2_Latitude()),
					Double.parseDouble(data.getData().getR3_Longitude()));
			mReGeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
			if (mWalkRouteResult != null) {
				walkRouteOverlay.removeFromMap();
			}
			// The route is searched again and the popup shown at once, without the slide
			// animation.
			searchWalkResult();
			mLayPop.setVisibility(View.VISIBLE);
			if (mTvReserveBike != null && bikeNum != null) {
				mTvReserveBike.setText(bikeNum);
			}
			if (address != null) {
				tvAdreess.setText(address);
			}
			mCvCountdownView.start(timeStamp * 1000 - System.currentTimeMillis());
			mLayReserve.setVisibility(View.GONE);
			mLayCountDown.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 给当前地点加圆圈
	 */
	private void addCircle(LatLng latlng, double radius) {
		// Does nothing for a null center.
		if (latlng != null) {
			CircleOptions options = new CircleOptions();
			options.strokeWidth(1);
			options.fillColor(FILL_COLOR);
			options.strokeColor(STROKE_COLOR);
			options.center(latlng);
			options.radius(radius);
			mCircle = mAmap.addCircle(options);
		}
	}

	/**
	 * 添加当前位置图标
	 */
	private void addMarker(LatLng latlng) {
		// Made only once; the centered anchor puts the icon's middle on the position, and it is
		// not clickable.
		if (mLocMarker == null) {
			Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps);
			BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
			MarkerOptions options = new MarkerOptions();
			options.icon(des);
			options.title(LOCATION_MARKER_FLAG);
			options.anchor(0.5f, 0.5f);
			options.position(latlng);
			mLocMarker = mAmap.addMarker(options);
			mLocMarker.setInfoWindowEnable(false);
			mLocMarker.setClickable(false);
		}
	}

	/**
	 * 添加骑行中车辆图标
	 */
	private void addRidingMarker(LatLng latlng) {
		// Bottom-anchored like the bike icons and not clickable; made on the first fix during a
		// ride.
		BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike);
		MarkerOptions options = new MarkerOptions();
		options.icon(bitmapDescriptor);
		options.title(LOCATION_MARKER_FLAG);
		options.anchor(0.5f, 1.0f);
		options.position(latlng);
		mRideMarker = mAmap.addMarker(options);
		mRideMarker.setInfoWindowEnable(false);
		mRideMarker.setClickable(false);
	}

	/**
	 * A loading dialog shown while a route search runs; onWalkRouteSearched hides it.
	 */
	public void showDialog() {
		if (customAlertDialog == null) {
			customAlertDialog = new CustomAlertDialog(getActivity(), "加载中");
		}
		customAlertDialog.show();
	}

	public void hideDialog() {
		if (customAlertDialog != null) {
			customAlertDialog.dismiss();
		}
	}

	/**
	 * 从上向下滑出显示弹窗
	 */
	public void popShow() {
		// Starts the popup one converted height above its place and slides it down over 1000 ms;
		// fillAfter keeps it at the end position.
		mLayPop.setVisibility(View.VISIBLE);
		TranslateAnimation downTranslateAnimation = new TranslateAnimation(0, 0,
				-DisplayUtil.dip2px(getActivity(), mLayPop.getHeight()), 0);
		downTranslateAnimation.setDuration(1000);
		downTranslateAnimation.setFillAfter(true);
		mLayPop.startAnimation(downTranslateAnimation);
	}

	/**
	 * 向上滑动隐藏弹窗
	 */
	public void popDismiss() {
		// Slides the popup up by the same amount and sets it GONE when the animation ends.
		TranslateAnimation topTranslateAnimation = new TranslateAnimation(0, 0, 0,
				-DisplayUtil.dip2px(getActivity(), mLayPop.getHeight()));
		topTranslateAnimation.setDuration(1000);
		topTranslateAnimation.setFillAfter(true);
		mLayPop.startAnimation(topTranslateAnimation);
		topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLayPop.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 移动地图到当前位置
	 */
	private void moveToMyPosition(int zoom) {
		// Keeps the camera's current zoom; with no fix yet it asks for a single location, which
		// comes back through onLocationGet.
		if (canmove) {
			if (myPosition != null) {
				mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(
						new CameraPosition(myPosition, mAmap.getCameraPosition().zoom, 0f, 0f)));
			} else {
				if (mLocationTask != null) {
					mLocationTask.startSingleLocate();
				}
			}
		}
	}

	private void moveToMyPosition() {
		moveToMyPosition(ZOOM);
	}

	private void moveToStartPosition(int zoom) {
		// Blocks moveToMyPosition for 3000 ms so a fix arriving after this move does not take the
		// camera away from the start point.
		canmove = false;
		handlerRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				canmove = true;
			}
		}, 3000);
		if (mStartPosition != null) {
			mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(
					new CameraPosition(mStartPosition, zoom, 0, 0)));
		}
	}

	private void moveToStartPosition() {
		moveToStartPosition(ZOOM);
	}

	public boolean checkLogin() {
		// Reads the token fresh from the cache on each call, so a login in another screen is seen
		// at once.
		String token = ACache.get(getActivity()).getAsString("access_token");
		return !TextUtils.isEmpty(token);
	}

	/**
	 * 逆地理编码返回:显示终点地址
	 */
	@Override
	public void onRegecodeGet(PositionEntity entity) {
		// Only an answer for the current end position is shown, so a late answer for an earlier
		// bike tap is dropped.
		if (mEndPosition != null) {
			if (entity.latitue == mEndPosition.latitude && entity.longitude == mEndPosition.longitude) {
				if (!TextUtils.isEmpty(entity.address)) {
					mTvAddress.setText(entity.address);
				} else {
					mTvAddress.setText("未知位置");
				}
			}
		}
	}

	/**
	 * 地图载入完成回调:查看用户状态，是否正在预约或骑行，预约显示倒计时
	 */
	@Override
	public void onMapLoaded() {
		// Logged in with a cached ride state: "1" enters the riding view and any other value loads
		// bikes; with no ride state the booking is restored from the cache or asked of the server.
		// Logged out, only the start marker is placed.
		if (checkLogin()) {
			String status = mAcache.getAsString(RIDE_STATE);
			if (!TextUtils.isEmpty(status)) {
				if (status.equals("1")) {
					getLockStatus("unlocking_success");
				} else {
					if (mStartPosition != null) {
						getNearbyBike(mStartPosition);
					}
				}
			} else {
				// Only a BookRoute, as written by reserveBike, is read here; its stamp is already in
				// milliseconds. Any other kind goes on to the server check, as an empty flag does.
				Object bookFlag = mAcache.getAsObject("book_flag");
				BookRoute bookRoute = bookFlag instanceof BookRoute ? (BookRoute) bookFlag : null;
				if (bookRoute != null) {
					// A BookRoute still in the future restarts the countdown, restores start and
					// end, and searches the route again.
					if (bookRoute.getTimeStamp() > System.currentTimeMillis()) {
						mCvCountdownView.start(bookRoute.getTimeStamp() - System.currentTimeMillis());
						mStartPosition = new LatLng(bookRoute.getmStartlatitue(), bookRoute.getmStartlongitude());
						mEndPosition = new LatLng(bookRoute.getmTargetlatitue(), bookRoute.getmTargetlongitude());
						searchWalkResult();
						showDialog();
					} else {
						addMarkersToMap();
					}
				} else {
					String userId = mAcache.getAsString("user_id");
					// A future booking from the server is cached and its end point set; an expired
					// one or any other code puts the start marker back.
					apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
						@Override
						protected void onApiCallback(HttpResponse response, CheckReserveModel data) {
							super.onApiCallback(response, data);
							if (response.isSuccessful()) {
								if (data != null) {
									if (data.code.equals("10000")) {
										Long timeStamp = data.getData().getR4_Timestamp();
										if (timeStamp * 1000 > System.currentTimeMillis()) {
											// The reservation is stored as the model, as checkBook
											// stores it, which isBook reads back.
											mAcache.put("book_flag", data);
											mEndPosition = new LatLng(Double.parseDouble(data.getData().getR2_Latitude()),
													Double.parseDouble(data.getData().getR3_Longitude()));
										} else {
											addMarkersToMap();
										}
									} else {
										addMarkersToMap();
									}
								}
							}
						}
					});
				}
			}
		} else {
			addMarkersToMap();
		}
	}

	/**
	 * 开始进行步行路线搜索
	 */
	public void searchWalkResult() {
		// Runs only with both start and end set; the answer comes back in onWalkRouteSearched.
		if (mStartPosition != null && mEndPosition != null) {
			RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
					new LatLonPoint(mStartPosition.latitude, mStartPosition.longitude),
					new LatLonPoint(mEndPosition.latitude, mEndPosition.longitude));
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
			mRouteSearch.calculateWalkRouteAsyn(query);
		}
	}

	/**
	 * 开始相机变化:隐藏刷新动画
	 */
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Stops the spin during a camera move once the minimum spin time has passed.
		if (isRefresh && !showRefresh) {
			stopRefresh();
		}
	}

	/**
	 * 相机变化结束:更新起点并刷新附近单车
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Idle and not booked, the start marker is pinned to the new center.
		if (!isRiding && !isBook()) {
			addMarkersToMap();
		}
		float distance = 0;
		// With no route and no ride the start point follows the camera. A 450 m move refreshes,
		// showing the no-bike toast if empty; a 120 m move fetches only on the first camera
		// change. With no earlier start the distance stays 0.
		if (!isRoute && !isRiding) {
			if (mStartPosition != null) {
				LatLng targetPosition = cameraPosition.target;
				distance = AMapUtils.calculateLineDistance(targetPosition, mStartPosition);
			}
			mStartPosition = cameraPosition.target;
			if (distance > 300) {
				if (checkLogin()) {
					isCameraChange = true;
					startRefresh();
				}
			} else {
				if (firstChange) {
					isCameraChange = true;
					if (mStartPosition != null && !isGetingBike && checkLogin()) {
						getNearbyBike(mStartPosition);
					}
					firstChange = false;
				}
			}
		}
	}

	/**
	 * 地图中的Marker监听坐标点回调
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// While booked or riding, taps are consumed and ignored. A bike tap sets the route end,
		// asks for its address, searches the walk route and shows the loading dialog; taps on the
		// start or location marker return false so AMap handles them.
		if (mAmap != null) {
			if (isBook() || isRiding){
				return true;
			}else {
				if (!marker.equals(mPositionMark) && !marker.equals(mLocMarker)) {
					mEndPosition = marker.getPosition();
					mReGeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
					mReGeocodeTask.setOnLocationGetListener(this);
					if (mWalkRouteResult != null) {
						walkRouteOverlay.removeFromMap();
					}
					// 显示路线
					searchWalkResult();
					showDialog();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
	}

	/**
	 * 步行路线搜索后显示路线，更改UI
	 * @param result
	 * @param errorCode
	 */
	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		// The loading dialog hides on every answer; a non-success code does nothing more.
		hideDialog();
		if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
			// Only the first path is used; its distance and duration are shown in readable form
			// before the overlay is drawn.
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				mWalkRouteResult = result;
				isRoute = true;
				WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
				int dis = (int) walkPath.getDistance();
				int dur = (int) walkPath.getDuration();
				String mDur = AMapUtil.getFriendlyTime(dur);
				String mDis = AMapUtil.getFriendlyLength(dis);
				mTvTime.setText(mDur);
				mTvDistance.setText(mDis);
				// The route drawn before is removed from the map before the new one is made.
				if (walkRouteOverlay != null) {
					walkRouteOverlay.removeFromMap();
				}
				walkRouteOverlay = new WalkRouteOverlay(getActivity(), mAmap, walkPath,
						mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
				// The route shows below the popup over the map, which takes up to two fifths of
				// the map height. On a 1920 px tall map that is 768 px.
				walkRouteOverlay.zoomToSpan(mMapView.getHeight() * 2 / 5);
				// A booked route shows the countdown; otherwise the reserve button is shown.
				if (isBook()) {
					walkRouteOverlay.addToMap(true, mPositionMark);
					mLayReserve.setVisibility(View.GONE);
					mLayCountDown.setVisibility(View.VISIBLE);
				} else {
					walkRouteOverlay.addToMap(false, mPositionMark);
					mLayCountDown.setVisibility(View.GONE);
					mLayReserve.setVisibility(View.VISIBLE);
				}
				popShow();
			} else {
				toast("路线规划失败");
			}
		}
	}

	@Override
	public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
	}

	/**
	 * 倒计时结束后取消路线，预约
	 * @param cv
	 */
	@Override
	public void onEnd(CountdownView cv) {
		// Runs when the countdown reaches zero: the booking is dropped and the popup goes back to
		// the reserve button.
		toast("预约已自动取消");
		cv.stop();
		mAcache.remove("book_flag");
		mLayCountDown.setVisibility(View.GONE);
		mLayReserve.setVisibility(View.VISIBLE);
		if (mAmap != null) {
			if (mWalkRouteResult != null) {
				walkRouteOverlay.removeFromMap();
				isRoute = false;
				// Markers titled "起点" are removed from the screen before the start marker is
				// restored.
				List<Marker> markers = mAmap.getMapScreenMarkers();
				for (Marker marker : markers) {
					if (marker.getTitle().equals("起点")) {
						marker.remove();
					}
				}
				addMarkersToMap();
			}
			cancelRoute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 asks for a single location fix and clears getBikeNo; the account-closing code
		// forwards the result to requestCloseAccountResult.
		if (requestCode == 1) {
			mLocationTask.startSingleLocate();
			getBikeNo = null;
		} else if (requestCode == requestCloseAccountCode) {
			if (requestCloseAccountResult != null) {
				requestCloseAccountResult.onResult(resultCode);
			}
		}
	}

	/**
	 * 是否正在检查骑行状态
	 */
	private boolean isChecking = false;

	/**
	 * isChecking lets startRefresh and the scan button skip a second check while one is pending;
	 * it clears on any answer.
	 */
	private void checkRideState() {
		final String userId = mAcache.getAsString("user_id");
		HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
		String token = mAcache.getAsString("access_token");
		if (userId == null || httpUIDelegate == null || token == null) return;
		isChecking = true;
		apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
			@Override
			protected void onApiCallback(HttpResponse response, RidingModel data) {
				super.onApiCallback(response, data);
				isChecking = false;
				if (response.isSuccessful()) {
					if (data != null && data.getData() != null) {
						if ("10000".equals(data.code)) {
							int state = data.getData().getR5_Status();
							String recordedState = mAcache.getAsString(RIDE_STATE);
							// Status 0 with a cached "1" means a ride just ended: the finish
							// screen opens and the state becomes "2". A cached "2" is left alone.
							if (state == 0) {
								if (!"2".equals(mAcache.getAsString(RIDE_STATE))) {
									if ("1".equals(recordedState)) {
										addMarkersToMap();
										mAcache.remove(Config.p2_LogId);
										haGonFinish = true;
										startActivityForResult(new Intent(getActivity(), RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 3);
									}
									mAcache.put(RIDE_STATE, "2");
								}
								if (mLocMarker == null) {
									if (myPosition != null) {
										addMarker(myPosition);
									}
								}
								if (!TextUtils.isEmpty(mAcache.getAsString(Config.p2_LogId))) {
									mAcache.remove(Config.p2_LogId);
								}
							} else if (state == 1) {
								// Status 1 with no cached "1" enters riding: location starts, the
								// timer service connects, the state becomes "1" and the bike
								// number is cached under "denumber".
								if (!"1".equals(mAcache.getAsString(RIDE_STATE))) {
									isRiding = true;
									mLocationTask.startLocate();
									TimerService.getConnect(getActivity());
									mAcache.put(RIDE_STATE, "1");
									mAcache.put("denumber", data.getData().getR6_BikeNo());
									showRiding(data.getData());
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 显示附近自行车为零的toast
	 */
	private void toastNoBike() {
		// A refresh press is checked before a camera move, and each flag is cleared once its toast
		// shows.
		if (refreshClicked) {
			toast(getString(R.string.no_bike));
			refreshClicked = false;
		} else if (isCameraChange) {
			toast(getString(R.string.no_bike));
			isCameraChange = false;
		}
	}

	/**
	 * 调用高德地图坐标转换api
	 * @param sourceLatLng
	 * @param
	 * @return
	 */

	private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coord) {
		// AMap's CoordinateConverter turns a point of the given type into the map's own
		// coordinates.
		CoordinateConverter converter = new CoordinateConverter(getContext());
		converter.from(coord);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		return desLatLng;
	}

	/**
	 * Set from ride info; getMac needs both to close the ride.
	 */
	private String orderNumber = null;
	private String bikeNumber = null;


	/**
	 * 是否正在获取车辆信息(蓝牙结束骑行)
	 */
	private boolean isGettingMac = false;

	/**
	 * A missing network only shows a toast; the request still goes on. A logged-out user is sent
	 * to log in, and without a user id or known bike number nothing happens.
	 */
	private void getMac() {
		if (!NetUtil.isNetConnected(getActivity())) {
			toast(R.string.error_not_network);
		}
		final String userId = mAcache.getAsString("user_id");
		if (TextUtils.isEmpty(mAcache.getAsString("access_token"))) {
			toast(R.string.not_login);
			goToLogin(true);
		} else {
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(bikeNumber)) {
				HttpUIDelegate uiDelegate = getHttpUIDelegate();
				if (uiDelegate == null || isGettingMac) return;
				isGettingMac = true;
				apiHelper.getMac(userId, bikeNumber, uiDelegate, getString(R.string.getting_bike_info),
					 new ApiCallback<MacModel>() {
					@Override
					protected void onApiCallback(HttpResponse response, MacModel data) {
						super.onApiCallback(response, data);
						isGettingMac = false;
						if (response.isSuccessful()) {
							if (data == null) {
								toast(R.string.error_service);
							} else {
								if ("10000".equals(data.code)) {
									// The bike's MAC address and key come from the server; the key
									// must be 16 bytes and the amount is the cost text as shown,
									// unit included, such as "2.5元".
									String mac = data.getData().getMacaddress();
									byte[] key = data.getData().getKey();
									if (key == null) return;
									String amount = mTvRideCost.getText().toString();
									if (orderNumber != null &&
											!TextUtils.isEmpty(mac) &&
											!TextUtils.isEmpty(bikeNumber) &&
											key.length == 16 &&
											!TextUtils.isEmpty(amount)) {

										// A device without Bluetooth or with it switched off only
										// gets a toast.
										BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
										if (adapter == null) {
											toast(R.string.not_support_bluetooth);
										} else if (!adapter.isEnabled()) {
											toast(R.string.bluetooth_not_open);
										} else {
											// An empty result callback is made if none is set, so
											// onActivityResult has one to call.
											if (requestCloseAccountResult == null) {
												requestCloseAccountResult = new IRequestResult() {
													@Override
													public void onResult(int resultCode) {
													}
												};

											}

											Intent intent = new Intent(getAppActivity(), CloseAccountByBluetoothActivity_.class);
											intent.putExtra(intentOrderNumber, orderNumber);
											intent.putExtra(intentMac, mac);
											intent.putExtra(intentBikeNumber, bikeNumber);
											intent.putExtra(intentKey, key);
											intent.putExtra(intentAmount, amount);
											intent.putExtra(intentUerId, userId);
											// The result comes back in onActivityResult under
											// requestCloseAccountCode.
											startActivityForResult(intent, requestCloseAccountCode);
										}
									}

								} else {
									toast(data.codeMsg);
								}
							}
						} else {
							if (!NetUtil.isNetConnected(getActivity())) {
								toast(R.string.error_not_network);
							} else {
								toast(R.string.error_service);
							}
						}
					}
				});
			}

		}

	}

	/**
	 * Request code 15, which onActivityResult matches for the Bluetooth account-closing screen.
	 */
	public int requestCloseAccountCode = 0x0f;
	private IRequestResult requestCloseAccountResult = null;

	/**
	 * Receives the result code of the account-closing screen.
	 */
	private interface IRequestResult {
		void onResult(int resultCode);
	}
}
