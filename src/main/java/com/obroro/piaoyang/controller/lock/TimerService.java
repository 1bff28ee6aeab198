/*
 * Polls the server for the cached user's riding state, posts each result on the event bus and
 * uploads the device location while a ride is tracked. A start with flag "3" runs a loop that
 * queries every 3 seconds when SDK_INT is above 20. On older versions each start queries once, and
 * getConnect's repeating alarm brings a new start every 3 seconds. getHttp and upLoaeLocation
 * share the fields below across polls: rideTime marks a ride already seen, stopCheck marks a stop
 * already reported, and the three step counters hold the last distance step that triggered an
 * upload.
 */
package com.obroro.piaoyang.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.controller.map.LocationTask;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.ApiHelper;
import com.obroro.piaoyang.http.DefaultHttpUIDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.RidingModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.EventUtil;
import com.obroro.piaoyang.util.NetUtil;
import com.obroro.piaoyang.util.Refer;

/**
 * 后台定时查询骑行状态并上传位置的服务
 */
public class TimerService extends Service {
    private static final String TAG = "TimerService";
    private ApiHelper apiHelper;
    /**
     * True while the polling thread should keep looping; onDestroy clears it so the loop ends
     * after its current sleep and query.
     */
    private boolean pushthread = false;
    private String logPath = "    TimerService    ";
    /**
     * 从服务器获取一次骑行状态
     */
    public static final String CHECK_RIDING_ONCE = "check_once";
    private int five_meter = -1; // 记录该值，避免多次上传

    /**
     * Last 100-metre step uploaded, used while the distance is between 101 and 500.
     */
    private int meter100 = -1;

    /**
     * Last 10-metre step uploaded, used while the distance is between 11 and 100.
     */
    private int metter10 = -1;

    /**
     * Ride time taken from the first riding poll; null means the next riding poll is treated as a
     * new ride.
     */
    private String rideTime = null;

    private String bikeNumber = "";

    /**
     * Set once a stopped status has been handled, so repeated stopped polls do not upload or post
     * again until riding resumes.
     */
    private boolean stopCheck = false;

    /**
     * Coordinates of the latest location fix, overwritten by each upload.
     */
    double mlatitude = 0, mlongitude = 0;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A start without the "flags" extra, or with any other value, does nothing here.
        if (intent != null && intent.hasExtra("flags")) {
            if (intent.getStringExtra("flags").equals("3")) {
                // The same API-level split as getConnect: newer versions loop in this process,
                // older ones rely on the alarm to start the service again.
                if (Build.VERSION.SDK_INT > 20) {
                    getPushThread();
                } else {
                    getHttp();
                }
            } else if (CHECK_RIDING_ONCE.equals(intent.getStringExtra("flags"))) {
                getHttp();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the background loop that calls getHttp every 3 seconds; the first query comes only
     * after the first 3-second sleep.
     */
    public void getPushThread() {
        // One polling thread a service: a later start finds it running.
        if (pushthread) {
            return;
        }
        pushthread = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The flag is re-read on each pass, so clearing it stops the loop without
                // interrupting the thread.
                while (pushthread) {

                    try {
                        Thread.sleep(3000);
                        getHttp();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Queries the riding state the same way as getHttp, but posts the ride data only when the
     * cached riding_status is "1" or "2", and uploads nothing.
     */
    public void getride() {

        if (apiHelper == null)
            apiHelper = new ApiHelper(ContextUtil.getContext());
        Refer<Toast> toast = new Refer<Toast>();
        DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(ContextUtil.getContext(), toast);
        final ACache mACache = ACache.get(this);
        String userId = mACache.getAsString("user_id");
        // The callback runs later, so mACache is final to be captured by it.
        apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        Log.i("evenbus", "***发送开始定位的信息");

                        String ridedtatus = mACache.getAsString("riding_status");
                        if ("1".equals(ridedtatus) || "2".equals(ridedtatus)) {
                            EventUtil.post(data.getData());
                        }
                    }
                } else {
                    Log.e("evenbus", "***" + data.codeMsg);
                }
            }

        });
    }

    /**
     * Runs one poll: asks for the user's riding state and, depending on the status and the
     * distance, posts events and uploads locations.
     */
    public void getHttp() {

        if (apiHelper == null) {
            apiHelper = new ApiHelper(this);
        }

        ACache mACache = ACache.get(this);

        String access_token = mACache.getAsString("access_token");
        // With no token it posts RIDE_FINISH but does not return, so the query below still runs
        // when the network is up.
        if (TextUtils.isEmpty(access_token)) {
            EventUtil.post(CamelBikeFragment.RIDE_FINISH);
        }

        boolean connected = NetUtil.isNetConnected(ContextUtil.getContext());
        if (connected) {
            String userId = mACache.getAsString("user_id");

            Refer<Toast> toast = new Refer<Toast>();
            DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
            apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data!=null) {
                        if (data.code.equals("10000")) {
                            // 静止未骑行
                            if (data.getData().getR5_Status() == 0) {

                                Log.i("timer", data.codeMsg);
                                // Only the first stopped poll after riding uploads and posts;
                                // later stopped polls skip this but still reach the distance
                                // checks below.
                                if (!stopCheck) {
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                    EventUtil.post(data.getData());
                                    stopCheck = true;
                                    // the next ride starts its uploads afresh
                                    rideTime = null;
                                }

                            } // 骑行中
                            else {

                                // Riding clears the stop flag, so the next stop is reported again.
                                stopCheck = false;
                                EventUtil.post(data.getData());
                                // On the first riding poll the three step counters are reset, the
                                // ride time is kept and one location is uploaded at once.
                                if (rideTime == null) {
                                    five_meter = meter100 = metter10 = -1;
                                    rideTime = data.getData().getR2_RideTime();
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                    // Returning skips the distance checks for this first poll
                                    // only.
                                    return;
                                }
                            }
                            String discanceString = data.getData().getR1_Distance();
                            // The distance string is scaled by 1000 and truncated; "0.734" gives
                            // 734, and a non-numeric or null string throws here.
                            int distance = (int) (Double.parseDouble(discanceString) * 1000);
                            // Only one tier applies, chosen by size. For 734 the step is 734/500 =
                            // 1, which differs from -1, so it uploads and stores 1. At 900 the
                            // step is still 1, so nothing is sent. At 1020 it is 2, so it uploads
                            // again. Distances of 10 or less never upload.
                            if (distance > 500) {
                                if (distance / 500 != five_meter) {
                                    five_meter = distance / 500;
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                }
                            } else if (distance > 100) {
                                if (distance / 100 != meter100) {
                                    meter100 = distance / 100;
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                }
                            } else if (distance > 10) {
                                if (distance / 10 != metter10) {
                                    metter10 = distance / 10;
                                    upLoaeLocation(userId, data.getData().getR6_BikeNo());
                                }
                            }

                        } else {
                            // Any code other than 10000 on a successful response is posted as
                            // RIDE_FINISH.
                            EventUtil.post(CamelBikeFragment.RIDE_FINISH);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        // Ends the polling loop. The alarm set by getConnect keeps firing until stop is called.
        pushthread = false;
        super.onDestroy();
    }

    /**
     * Starts polling with flag "3" for the current API level.
     */
    public static void getConnect(Context mContext) {
        Intent intent = new Intent(mContext, TimerService.class);

        intent.putExtra("flags", "3");
        getConnect(mContext, intent);

    }

    public static void getConnect(Context mContext, Intent intent) {
        try {
            // Above API 20 the service is started directly and loops itself. Below that, an
            // RTC_WAKEUP alarm starts it now and every 3000 ms.
            if (Build.VERSION.SDK_INT > 20) {
                mContext.startService(intent);
            } else {
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent for this
                // service and replaces its extras on each call.
                PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void stop(Context mContext) {
        Intent intent = new Intent(mContext, TimerService.class);

        // PendingIntent matching ignores extras, so this bare intent with request code 0 matches
        // the alarm set in getConnect, and cancel removes it.
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    /**
     * Asks for one high-precision fix and, when it arrives, sends it with the user id and bike
     * number. apiHelper is already set by getHttp, the only caller shown. The reply gets only the
     * base callback handling.
     */
    private void upLoaeLocation(final String userId, final String bike_number) {
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.heightPrecisionLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // The fix is stored in the fields before sending, so they always hold the last
                // reported position.
                mlatitude = aMapLocation.getLatitude();
                mlongitude = aMapLocation.getLongitude();
                apiHelper.sendRidingLocation(userId, bike_number, mlatitude, mlongitude, null, "", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                    }
                });
            }
        });
    }
}
