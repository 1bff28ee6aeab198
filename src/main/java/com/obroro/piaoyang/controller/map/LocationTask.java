/*
 * Wraps an AMapLocationClient. startLocate asks for a high-accuracy fix every 15 s and
 * startSingleLocate for a single fix, and both reuse the client built in the constructor. Each
 * successful fix becomes a PositionEntity that is passed to the listener set by
 * setOnLocationGetListener, which must be set before locating starts; failed fixes are dropped.
 * heightPrecisionLocation runs its own one-shot client and hands the raw result to the caller's
 * listener.
 */
package com.obroro.piaoyang.controller.map;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.piaoyang.model.PositionEntity;

public class LocationTask implements AMapLocationListener ,OnLocationGetListener{
	
    //声明AMapLocationClient类对象
    private AMapLocationClient mLocationClient;
    
	private OnLocationGetListener mOnLocationGetlisGetListener;
	
	private Context mContext;
    
    public LocationTask(Context context){
    	// The client reports to this object, and onLocationChanged forwards each fix to the
    	// registered listener.
    	mLocationClient=new AMapLocationClient(context);
    	mLocationClient.setLocationListener(this);
    	mContext=context;
    }
    
    
    public void setOnLocationGetListener(OnLocationGetListener onGetLocationListener){
    	mOnLocationGetlisGetListener=onGetLocationListener;
    }
    
    
    /**
     * 开始接收单次位置信息
     */
    public void startSingleLocate(){
    	//初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Requests one fix only, with cached results turned off so the fix is fresh.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setLocationCacheEnable(false);
        // These options replace whatever the last start call set, so calling this switches a
        // running continuous client to one-shot.
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }
    
    
    /**
     * 开始接收位置信息
     */
    public void startLocate(){
    	//初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocation(false);
        mLocationOption.setLocationCacheEnable(false);
        // 15000 ms gives one fix every 15 s while locating continuously.
        mLocationOption.setInterval(15000);
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }
    
   
    /**
     * 关闭定位
     */
    public void stopLocate(){
    	 mLocationClient.stopLocation();
    }
    
    /**
     * 关闭定位并销毁定位客户端
     */
    public void onDestroy(){
    	 mLocationClient.stopLocation();
    	 // Stops first, then releases the client; MyCamelFragment nulls its reference right after
    	 // calling this.
    	 mLocationClient.onDestroy();
    	 Log.i("Tag", "mLocationClient 已经销毁");
    }


	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only results with error code LOCATION_SUCCESS reach the listener, and a null or failed
		// result is ignored. The listener must already be set, or this throws
		// NullPointerException.
		if(amapLocation!=null&&amapLocation.getErrorCode()==AMapLocation.LOCATION_SUCCESS){
			PositionEntity entity=new PositionEntity();
			entity.latitue=amapLocation.getLatitude();
			entity.longitude=amapLocation.getLongitude();
			entity.accuracy=amapLocation.getAccuracy();
			entity.city=amapLocation.getCity();
			// The address is built only when a district is present, joining district, street and
			// AOI name with no separators; otherwise it keeps its default value.
			if(!TextUtils.isEmpty(amapLocation.getDistrict())){
				entity.address=amapLocation.getDistrict()
                    +amapLocation.getStreet()+amapLocation.getAoiName();
			}
			mOnLocationGetlisGetListener.onLocationGet(entity);
		}

	}
	

	/**
	 * This class's own listener methods do nothing.
	 */
	@Override
	public void onLocationGet(PositionEntity entity) {
	}
	@Override
	public void onRegecodeGet(PositionEntity entity) {
		
	}
	
	
	//更高精度的定位
	public void heightPrecisionLocation(final AMapLocationListener aMapLocationListener){
		//初始化定位参数
				AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
				mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				mLocationOption.setLocationCacheEnable(false);
				mLocationOption.setWifiActiveScan(false);
				// No address lookup is requested and Wi-Fi active scanning is off, so the result
				// carries coordinates only.
				mLocationOption.setNeedAddress(false);
				mLocationOption.setOnceLocation(true);
				mLocationOption.setOnceLocationLatest(true);
				
				// A separate client from mLocationClient, so stopLocate and onDestroy do not stop
				// or release it; it releases itself once its one fix is handed on.
				final AMapLocationClient mLocationClient=new AMapLocationClient(mContext);
				mLocationClient.setLocationOption(mLocationOption);
				mLocationClient.setLocationListener(new AMapLocationListener() {
					@Override
					public void onLocationChanged(AMapLocation aMapLocation) {
						// Every result, failed or not, goes straight to the caller, who must check
						// the error code; the client is destroyed right after.
						aMapLocationListener.onLocationChanged(aMapLocation);
						mLocationClient.onDestroy();
					}
				});
				mLocationClient.startLocation();
	}
	

}
