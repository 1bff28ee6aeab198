/*
 * Hosts a map screen that follows the device's position. A cached root view holds an AMap MapView,
 * a LocationTask feeds position fixes into onLocationGet, and a SensorEventHelper is handed the
 * location marker. The first fix draws an accuracy circle and a marker and moves the camera; later
 * fixes only move those two shapes. The fragment's lifecycle methods drive the MapView, location
 * task and sensor helper: onResume and onPause start and stop them, and onDestroy releases them.
 * Login and verification checks on the hosting MainActivity gate the list request made on map load
 * and by the refresh button, and a flag keeps refreshes to one at a time.
 */
package com.obroro.piaoyang.controller.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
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
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseFragment;
import com.obroro.piaoyang.controller.map.LocationTask;
import com.obroro.piaoyang.controller.map.OnLocationGetListener;
import com.obroro.piaoyang.controller.map.SensorEventHelper;
import com.obroro.piaoyang.model.PositionEntity;

public class MyCamelFragment extends BaseFragment implements AMap.OnMarkerClickListener,
		AMap.OnMapLoadedListener, OnLocationGetListener, View.OnClickListener {
	/**
	 * Camera zoom level, used only when the first fix moves the camera.
	 */
	private static final int ZOOM = 12;
	/**
	 * The stroke is blue at alpha 180 of 255, and the fill has alpha 10, so the accuracy circle is
	 * almost transparent.
	 */
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	private AMap mAmap;

	private Circle mCircle;
	private Marker mLocMarker;
	private SensorEventHelper mSensorHelper;
	/**
	 * Set by the first position fix and never cleared, so the camera is moved to the user only
	 * once per fragment instance, even across pause and resume.
	 */
	private boolean mFirst = false;
	
	private LatLng myPosition;
	private MapView mMapView;
	private LocationTask mLocationTask;
	private View view;
	private long exitTime;
	private ImageView mIvRefresh;
	private boolean isFirst = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept in a field and reused when the fragment's view is recreated,
		// so the map, location task and sensor helper are set up only once.
		if(view==null){
			view = inflater.inflate(R.layout.layout_mycamel, container, false);
			initLocation();
			initMap(savedInstanceState);
		}

		// A reused view may still be attached to its old container, and adding a view that has a
		// parent throws IllegalStateException, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}
	private void initMap(Bundle savedInstanceState){
		mMapView = (MapView) view.findViewById(R.id.map);
		// MapView must receive onCreate with the saved state before getMap is called; its other
		// lifecycle calls are forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
		mMapView.onCreate(savedInstanceState);
		// Gesture settings and listeners are applied once, because mAmap only becomes null again
		// in onDestroy.
		if (mAmap == null) {
			mAmap = mMapView.getMap();
			mAmap.getUiSettings().setTiltGesturesEnabled(false);
			mAmap.getUiSettings().setZoomControlsEnabled(false);
			mAmap.getUiSettings().setRotateGesturesEnabled(false);
			mAmap.setOnMapLoadedListener(this);
			mAmap.setOnMarkerClickListener(this);
		}
		mSensorHelper = new SensorEventHelper(getActivity());
		// Always true right after construction; onResume registers the same listener again, which
		// the sensor manager takes as one, and onPause unregisters it.
		if (mSensorHelper != null) {
			mSensorHelper.registerSensorListener();
		}
		initUI();
	}
	private void initUI() {
		mIvRefresh = (ImageView)view.findViewById(R.id.iv_refresh);
		mIvRefresh.setOnClickListener(this);
	}
	private void initLocation() {
		mLocationTask = new LocationTask(getActivity());
		mLocationTask.setOnLocationGetListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		// getFocus relies on getView(), which is non-null here because onCreateView has already
		// returned.
		getFocus();
		// Starts continuous locating; each fix arrives in onLocationGet.
		mLocationTask.startLocate();
		// mSensorHelper is null only after onDestroy, so it is recreated if needed before
		// registering.
		if (mSensorHelper == null) {
			mSensorHelper = new SensorEventHelper(getActivity());
		}
		mSensorHelper.registerSensorListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Locating and sensor updates stop while the fragment is not visible, and onResume starts
		// them again.
		mLocationTask.stopLocate();
		mSensorHelper.unRegisterSensorListener();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		mAmap.clear();
		mAmap=null;
		if (mSensorHelper != null) {
			mSensorHelper.unRegisterSensorListener();
			// The location marker is detached before the helper is dropped, since the map has just
			// been cleared.
			mSensorHelper.setCurrentMarker(null);
			mSensorHelper = null;
		}
		// The task is stopped, destroyed and nulled, so no lifecycle method may use mLocationTask
		// after this point.
		mLocationTask.stopLocate();
		mLocationTask.onDestroy();
		mLocationTask=null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the click to the map's default handling.
		return false;
	}
	private void getFocus() {
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					// Back presses more than 2000 ms apart only show a toast, while two presses
					// within 2000 ms close the activity. For example, a press at 10000 ms with
					// exitTime 0 shows the toast and stores 10000. A press at 11500 then gives a
					// gap of 1500 and finishes the activity, but a press at 12500 would show the
					// toast again.
					if ((System.currentTimeMillis() - exitTime) > 2000) {
						toast("再按一次退出示例单车");
						exitTime = System.currentTimeMillis();
					} else {
						getActivity().finish();
					}
					// Only the key-up of Back is consumed; the key-down and every other key fall
					// through.
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public void onMapLoaded() {
		// The cast requires MainActivity as the host; any other activity throws
		// ClassCastException.
		if(((MainActivity)getActivity()).checkLogin()&&((MainActivity)getActivity()).checkVerify()){
			getAdoptList();
		}

	}
	@Override
	public void onLocationGet(PositionEntity entity) {
		myPosition=new LatLng(entity.latitue, entity.longitude);
		// Only the first branch creates the circle and marker, and the else branch assumes both
		// exist, so mCircle must have been set by an earlier first fix.
		if (!mFirst) {
			mFirst = true;
			if (mCircle == null) {
				addCircle(myPosition, entity.accuracy);
				// addCircle drew the circle at twice the accuracy, and these two calls reset it to
				// the plain accuracy, so an accuracy of 30 ends as a 30 m radius.
				mCircle.setCenter(myPosition);
				mCircle.setRadius(entity.accuracy);
			}
			addMarker(myPosition);
			// The sensor helper receives the marker only after addMarker has created it.
			mSensorHelper.setCurrentMarker(mLocMarker);
			// CameraPosition takes target, zoom, tilt and bearing, so the camera ends flat and
			// north-up at zoom 12. Later fixes never move the camera, so any panning by the user
			// stays in place.
			mAmap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition(myPosition, ZOOM, 0, 0)));
		} else {
			mCircle.setCenter(myPosition);
			mCircle.setRadius(entity.accuracy);
			if(mLocMarker!=null){
				mLocMarker.setPosition(myPosition);
			}
		}
	}

	@Override
	public void onRegecodeGet(PositionEntity entity) {
	}
	private void addCircle(LatLng latlng, double radius) {
		CircleOptions options = new CircleOptions();
		options.strokeWidth(1f);
		options.fillColor(FILL_COLOR);
		options.strokeColor(STROKE_COLOR);
		options.center(latlng);
		// The radius is doubled here; for example, 30 becomes 60.
		options.radius(radius*2);
		mCircle = mAmap.addCircle(options);
	}

	private void addMarker(LatLng latlng) {
		// At most one location marker is created, and later calls return early.
		if (mLocMarker != null) {
			return;
		}
		Bitmap bMap = BitmapFactory.decodeResource(this.getResources(),
				R.mipmap.navi_map_gps);
        BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);
        
		MarkerOptions options = new MarkerOptions();
		options.icon(des);
		// BikeManager keeps markers with this title when it clears or syncs bike markers.
		options.title("mylocation");
		// Centres the icon on the position.
		options.anchor(0.5f, 0.5f);
		options.position(latlng);
		mLocMarker = mAmap.addMarker(options);
		mLocMarker.setInfoWindowEnable(false);
		mLocMarker.setClickable(false);
	}
	/**
	 * 请求用车列表
	 */
	private void getAdoptList() {

	}
	/**
	 * Converts a point from the given coordinate type into the map's own coordinate system, using
	 * a new CoordinateConverter on each call.
	 */
	private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coordType) {
		CoordinateConverter converter = new CoordinateConverter(getActivity());
		converter.from(coordType);
		converter.coord(sourceLatLng);
		LatLng desLatLng = converter.convert();
		return desLatLng;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.iv_refresh:
				// The refresh button does nothing unless the user is both logged in and verified.
				if(((MainActivity)getActivity()).checkLogin()&&((MainActivity)getActivity()).checkVerify()){
					startRefresh();
				}
				break;
		}

	}
	private void startRefresh() {
		// isRefresh blocks a second refresh while one is running; stopRefresh clears it once the
		// list has been asked for.
		if (((MainActivity)getActivity()).checkLogin() &&!isRefresh) {
			isRefresh=true;
			// The icon spins for 1500 ms; then the runnable requests the list and stops the spin.
			mIvRefresh.startAnimation(AnimationUtils.loadAnimation(
                            getActivity(), R.anim.progressbar_rotate));
			// A Handler made here binds to the calling thread's looper, which is the main thread
			// for a click, so the runnable may touch views.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					getAdoptList();
					stopRefresh();
				}
			},1500);
		}
	}
	private  boolean isRefresh=false;
	private void stopRefresh(){
		isRefresh=false;
		mIvRefresh.clearAnimation();
	}
}
