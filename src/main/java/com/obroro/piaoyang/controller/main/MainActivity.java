/*
 * Runs the home screen: a two-tab bottom bar, a swipeable picture overlay loaded from the server,
 * and, while an order id is cached, a Bluetooth lock session. onResume binds BluetoothLeService
 * through connection and registers a receiver whose GATT actions feed handler: services discovered
 * leads to a token request, parseData decrypts replies, the token is used by getLockState, and
 * some reply frames end the order through lockSucess. Disconnects start a delayed reconnect loop
 * capped by connectTimes. The ACache keys "access_token", "riding_status", "denumber", "MAC",
 * "KEY" and Config.p2_LogId are the shared state that checkRideState, lockSucess and onDestroy
 * read and rewrite.
 */
package com.obroro.piaoyang.controller.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.tencent.bugly.beta.Beta;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.piaoyang.App;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseFragmentActivity;
import com.obroro.piaoyang.common.quickadapter.ViewPagerAdapter;
import com.obroro.piaoyang.controller.address.SearchAcivity_;
import com.obroro.piaoyang.controller.bluetooth.BluetoothLeService;
import com.obroro.piaoyang.controller.bluetooth.SampleGattAttributes;
import com.obroro.piaoyang.controller.lock.LockingActivity;
import com.obroro.piaoyang.controller.my.MyCenterActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.GetPicModel;
import com.obroro.piaoyang.model.Pics;
import com.obroro.piaoyang.model.PositionItem;
import com.obroro.piaoyang.model.RidingModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.EventUtil;
import com.obroro.piaoyang.util.HexUtils;
import com.obroro.piaoyang.util.ImageLoaderManager;
import com.obroro.piaoyang.util.MyFragmentTabHost;
import com.obroro.piaoyang.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * 首页
 */

@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements CamelBikeFragment.OnFragmentListener {
    /**
     * Result of the last bind attempt made while handling BIND_B_SERVICE.
     */
    boolean bindService = false;
    private String logPath = "    MainActivity";
    /**
     * Message code on handler that binds BluetoothLeService; onResume sends it once per resume
     * that finds a cached order id.
     */
    private final int BIND_B_SERVICE = 3;
    @ViewById(R.id.btn_explain)
    Button mBtnExplain;
    @ViewById(R.id.layout_tab_host)
    LinearLayout mLayTabHost;
    String address = "";
    private boolean isShowPics = true;
    private String TAG = "mTag MainActivity ";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int SDK_PERMISSION_REQUEST = 127;
/******************************viewpager*******************************/
    private View indicator;
    private RelativeLayout vplayout;
    private ViewPager viewPager;
    /**
     * Image views built by getPics; its size bounds both the dots array and the index checks in
     * setCurDot.
     */
    private List<View> webViewList = new ArrayList<>();
    private ViewPagerAdapter viewPagerAdapter = null;
    /**
     * One dot per loaded picture, reused from the children of ll_indicator; the single disabled
     * dot marks the current page.
     */
    private ImageView[] dots;
    private TextView tvLine = null;
    private boolean showLine = false;
    /**
     * Index of the dot that is currently disabled; setCurDot re-enables it before moving on.
     */
    private int currentIndex;
    /*********************************************************/
    private MyFragmentTabHost mTabHost;
    private BluetoothLeService bluetoothService = null;
    /**
     * Message codes for handler; INIT_TABHOST is sent to baseHandler instead, and the bare code 23
     * sent by parseData runs lockSucess.
     */
    private static final int GET_TOKEN = 0;
    private static final int RECONECT = 12;
    private static final int INIT_TABHOST = 11;
    LinearLayout ll;
    private static final int UPDATE_ORDER = 10;
    /**
     * Reconnect attempts since the last successful connection; reset on GATT connected and on
     * every onResume, and RECONECT stops retrying once it reaches 5.
     */
    private int connectTimes = 0;
    /**
     * Created lazily by defineBHandler only when onResume finds a cached order id, so it can still
     * be null in other paths.
     */
    private Handler handler = null;
    /**
     * Four bytes copied from bytes 3 to 6 of a decrypted frame that starts 06 02; getLockState
     * places them in its outgoing frame.
     */
    private byte[] token = new byte[4];
    private String mac = null;
    private String userId = null;
    private String bluetoothLockNumber = null;
    private String orderNumber = null;
    private BroadcastReceiver broadcastReceiver = null;
    private byte[] sendDataBytes = null;
    private String permissionInfo;
    private boolean isconnected = false;
    private ACache mACache;
    private boolean initFailed;
    /**
     * Milliseconds between reconnect attempts, so five attempts span about 15 seconds.
     */
    private long DELAY = 3000;
    /**
     * Request code for the system Bluetooth-enable prompt; onActivityResult answers it with a
     * reconnect whatever the result code.
     */
    private int RequestBP = 2;
    /**
     * Fixed 16-byte frame that GET_TOKEN writes through the service together with the cached
     * "KEY".
     */
    private byte[] gettoken = new byte[]{6, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Runs once the annotated views are injected. The tab bar is built through a posted message,
     * and the pictures plus the ride-state check run only in portrait and only when "showpic" is
     * "true"; it is then set to "false", so a recreated activity does not load them again.
     */
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // Posting instead of calling directly runs initTabHost on a later pass of the main looper;
        // onDestroy removes the message if it is still pending.
        baseHandler.sendEmptyMessage(INIT_TABHOST);
        getPersimmions();
        //检测版本更新
        Beta.checkUpgrade(false, false);
        initViewPager();
        // Together the two checks let only portrait through: landscape fails the outer test and
        // any other orientation value fails the inner one.
        if (getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                if ("true".equals(mACache.getAsString("showpic"))) {
                    getPics();
                    mACache.put("showpic", "false");
                    if (checkLogin()) {
                        checkRideState();
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Once "showpic" is removed, getAsString no longer returns "true", so initUI will not show
        // the pictures until the key is written as "true" again.
        mACache.remove("showpic");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

    }


    /**
     * 初始化底部导航栏
     */
    private void initTabHost() {
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        indicator = getIndicatorView(getString(R.string.app_name), R.layout.camelbike_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("camelbike").setIndicator(indicator),
                CamelBikeFragment.class, null);

        indicator = getIndicatorView(getString(R.string.my_qfq), R.layout.mycamel_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("mycamel").setIndicator(indicator),
                MyCamelFragment.class, null);

        mTabHost.getTabWidget().getChildTabViewAt(0).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE)
                    mTabHost.setCurrentTab(0);
            }
        });
        mTabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE)
                    mTabHost.setCurrentTab(1);
            }
        });
    }

    /**
     * Inflates the layout without a parent and sets its R.id.tabText view, so every indicator
     * layout must contain that id.
     */
    private View getIndicatorView(String name, int layoutId) {
        View v = getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setText(name);
        return v;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty access token hides the explain button; a cached order id then starts the
        // Bluetooth session using the cached lock MAC and lock number.
        if (checkLogin()) {

            mBtnExplain.setVisibility(View.GONE);
            orderNumber = mACache.getAsString(Config.p2_LogId);
            if (orderNumber != null) {
                if (handler == null)
                    defineBHandler();//获取解锁的状态包
                // The receiver is registered once, on the first resume that finds an order id; the
                // filter comes from SampleGattAttributes.
                if (broadcastReceiver == null) {
                    definReceiver();
                    registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
                }
                mac = mACache.getAsString("MAC");
                bluetoothLockNumber = mACache.getAsString("denumber");
                bluetoothService = App.getInstance().getBluetoothLeService();
                // Either branch ends in the BIND_B_SERVICE case of handler, which performs the
                // actual bind.
                if (bluetoothService != null) {
                    handler.obtainMessage(BIND_B_SERVICE, 1).sendToTarget();
                } else {
                    handler.obtainMessage(BIND_B_SERVICE, 0).sendToTarget();
                }
            }
        } else {
            mBtnExplain.setVisibility(View.VISIBLE);
        }
        // Every resume gets a fresh budget of five reconnect attempts.
        connectTimes = 0;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        baseHandler.removeMessages(INIT_TABHOST);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        try {
            // unbindService throws if the connection is not bound; that exception is swallowed,
            // and nulling connection stops a second attempt.
            if (connection != null) {
                unbindService(connection);
                connection = null;
            }
        } catch (RuntimeException e) {
        }

        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        if (bluetoothLeService != null) {
            bluetoothLeService.close();
            App.getInstance().setBluetoothLeService(null);
        }
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
        }

        // Any value other than "2" becomes "3"; for example a ride still marked "1" leaves "3",
        // which checkRideState later uses to post the ended-ride data. A value of "2" is removed.
        if (!"2".equals(mACache.getAsString("riding_status"))) {
            mACache.put("riding_status", "3");
        } else {
            mACache.remove("riding_status");
        }
    }

    @Click({R.id.iv_search, R.id.iv_my, R.id.btn_explain})
    void onClick(View view) {
        switch (view.getId()) {
            // The last address reported by the fragment is forwarded only when non-empty; request
            // code 1 is matched in onActivityResult.
            case R.id.iv_search://搜索

                Intent intent = new Intent(this, SearchAcivity_.class);
                if (address != null) {
                    if (address.length() != 0)
                        intent.putExtra("mPos", address);
                }
                startActivityForResult(intent, 1);

                break;
            case R.id.iv_my:
                startActivity(new Intent(this, MyCenterActivity_.class));

                break;

            case R.id.btn_explain:
                // Opens the same screen as iv_my but with the "page" extra set to 1.
                startActivity(new Intent(this, MyCenterActivity_.class).putExtra("page", 1));

                break;
        }
    }


    /**
     * Returns false with a toast when there is no login, or when the cached "0" value is "1" and
     * "refund_type" is "1", "2" or "3". Every other combination, including missing keys, passes.
     */
    public boolean checkVerify() {
        if (!checkLogin()) {
            toast("请登录后再试");
            return false;
        }
        String status = mACache.getAsString("0");
        String refundtype = mACache.getAsString("refund_type");
        if ("1".equals(status)) {//没有认证

            if ("1".equals(refundtype)) {
                toast("请完成押金认证");
                return false;
            }
            if ("2".equals(refundtype)) {
                toast("请缴纳押金");
                return false;
            }
            if ("3".equals(refundtype)) {

                toast("请缴纳押金");
                return false;
            }
        }

        return true;
    }

    /**
     * Logged in means a non-empty cached "access_token". mACache is created here because this
     * public method can run before initUI has set it.
     */
    public boolean checkLogin() {
        if (mACache == null) {
            mACache = ACache.get(this);
        }
        String token = mACache.getAsString("access_token");
        if (TextUtils.isEmpty(token))
            return false;
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked position from the search screen is posted on EventBus for its subscribers; data
        // is read without a null check once RESULT_OK arrives.
        if (requestCode == 1 && resultCode == RESULT_OK) {//可用点

            PositionItem item = (PositionItem) data.getSerializableExtra("item");
            EventBus.getDefault().post(item);

        } else if (requestCode == RequestBP) {
            handler.sendEmptyMessage(RECONECT);
        }
    }

    @Override
    public void back(int type) {

        switch (type) {
            case 1:
                if (mLayTabHost.getVisibility() == View.GONE) {
                    popShow(mLayTabHost);
                }
                Log.i("Debug", "" + mLayTabHost.getVisibility());
                break;
            case 2:
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    popDismiss(mLayTabHost);
                }
                break;
        }
    }

    @Override
    public void address(String address) {
        // Kept for the search button, which forwards it as "mPos".
        this.address = address;
    }


    //显示底部导航栏
    public void popShow(final View view) {
        // Made visible first so the slide is drawn; the bar moves from minus its height in pixels
        // to 0 over one second, and fillAfter keeps the end position.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation downTranslateAnimation = new TranslateAnimation
                (Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, 0f, Animation.ABSOLUTE,
                        -view.getHeight(), Animation.ABSOLUTE, 0f);
        downTranslateAnimation.setDuration(1000);
        downTranslateAnimation.setFillAfter(true);
        view.startAnimation(downTranslateAnimation);

    }

    //隐藏底部导航栏
    public void popDismiss(final View view) {
        // The bar slides up by its height in pixels over one second and stays VISIBLE until the
        // animation ends, so back(2) still sees it as visible while it moves.
        TranslateAnimation topTranslateAnimation = new TranslateAnimation
                (Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, -view.getHeight());

        topTranslateAnimation.setDuration(1000);
        topTranslateAnimation.setFillAfter(true);
        view.startAnimation(topTranslateAnimation);
        // Attached after startAnimation but still fires, because the end is reached on a later
        // frame; only then is the view set to GONE.
        topTranslateAnimation.setAnimationListener(new Animation
                .AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }


            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);

            }
        });
    }


    @TargetApi(23)
    private void getPersimmions() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission
                    .CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SDK_PERMISSION_REQUEST) {
            int[] persimiions = grantResults;
            for (int i = 0; i < persimiions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && persimiions[i] != PackageManager.PERMISSION_GRANTED) {
                    getSharedPreferences("userinfo", 0).edit().putBoolean("camera", false).apply();

                    toast("照相机权限被拒绝");
                }
            }

        }
    }

    /**
     * Runs only when an HTTP UI delegate exists; the overlay appears only for a successful
     * response with code "10000" and a non-empty data string.
     */
    public void getPics() {
        HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
        if (httpUIDelegate != null) {
            apiHelper.getPics(httpUIDelegate, new ApiCallback<GetPicModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, GetPicModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if (data.code.equals("10000")) {
                            String result = data.getData();
                            if (result.length() > 0) {
                                // The data is JSON array text split by hand: "[{a},{b}]" loses its
                                // brackets to give "{a},{b}", becomes "{a}&{b}", and splits into
                                // "{a}" and "{b}", each parsed as Pics.
                                String mString = result.substring(1, result.length() - 1);
                                String mVideos[] = mString.replace("},{",
                                        "}&{").split("&");
                                ImageView imageView;
                                for (int i = 0; i < mVideos.length; i++) {
                                    Pics mpic = JSON.parseObject(mVideos[i],
                                            Pics.class);
                                    imageView = new ImageView(ContextUtil.getContext());
                                    ImageLoaderManager.setLoadBigImg(mpic.getUrl(), imageView);
                                    // Images are appended, so calling getPics again adds to the
                                    // pictures already in the list.
                                    webViewList.add(imageView);
                                }
                                viewPagerAdapter.setList(webViewList);
                                initDots();
                                if (showLine) {
                                    tvLine.setVisibility(View.VISIBLE);
                                }
                                vplayout.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Tapping the overlay's background hides it, and page changes move the highlighted dot through
     * setCurDot.
     */
    private void initViewPager() {
        vplayout = (RelativeLayout) findViewById(R.id.layout_views);
        tvLine = (TextView) findViewById(R.id.tv_line);
        vplayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vplayout.setVisibility(View.GONE);
            }
        });
        viewPager = (ViewPager) vplayout.findViewById(R.id.vp_pics);
        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setCurDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(viewPagerAdapter);
    }


    /**
     * Ignores out-of-range positions and the current one, then swaps states: moving from 0 to 2
     * disables dots[2], re-enables dots[0] and sets currentIndex to 2.
     */
    private void setCurDot(int positon) {
        if (positon < 0 || positon > webViewList.size() - 1 || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = positon;
    }

    /**
     * Reuses the fixed children of ll_indicator. With 3 pictures and 5 children, children 0 to 2
     * become tagged, clickable dots and children 3 and 4 are hidden. A dot with id iv_skip closes
     * the overlay instead of jumping to a page.
     */
    private void initDots() {
        ll = (LinearLayout) findViewById(R.id.ll_indicator);
        dots = new ImageView[webViewList.size()];
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (i < webViewList.size()) {
                dots[i] = (ImageView) ll.getChildAt(i);
                dots[i].setEnabled(true);
                dots[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.iv_skip) {
                            vplayout.setVisibility(View.GONE);
                        } else {
                            int position = (Integer) v.getTag();
                            setCurView(position);
                            setCurDot(position);
                        }
                    }
                });
                dots[i].setTag(i);
            } else {
                ll.getChildAt(i).setVisibility(View.GONE);
            }
        }
        currentIndex = 0;
        // Page 0 starts highlighted, which needs at least one picture so that dots[0] exists.
        dots[currentIndex].setEnabled(false);
    }

    /**
     * Bounds are checked against the number of pictures before the page changes.
     */
    private void setCurView(int position) {
        if (position < 0 || position >= webViewList.size()) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    /**
     * Main-thread handler used only to defer initTabHost.
     */
    private Handler baseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_TABHOST:
                    initTabHost();
                    break;
                default:
                    break;
            }
        }
    };

    private void defineBHandler() {
        // Dispatcher for the Bluetooth session. Binding, token writes, order updates and
        // reconnects run here on the main thread, while the receiver only posts messages to it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BIND_B_SERVICE:
                        if (msg.arg1 == 1) {
                            bindService = bluetoothService.bindService(new Intent(MainActivity.this, BluetoothLeService.class), connection, BIND_AUTO_CREATE);
                        } else {
                            bindService = bindService(new Intent(MainActivity.this, BluetoothLeService.class), connection, BIND_AUTO_CREATE);
                        }
                        if (bindService) {
                            initFailed = true;
                        } else {
                            initFailed = true;
                        }
                        break;
                    case GET_TOKEN:
                        // Needs App to hold a service, which onServiceConnected sets only after
                        // initBluetooth succeeds.
                        App.getInstance().getBluetoothLeService().writeCharacteristic(gettoken, mACache.getAsBinary("KEY"));

                        break;
                    case UPDATE_ORDER:
                        updateOrder();

                        break;
                    case RECONECT://控制重连次数
                        // Trace: with connectTimes from 0 to 4, each pass calls connect and
                        // re-posts itself after DELAY. At 5 the chain stops, and a GATT connected
                        // broadcast ends it sooner by setting isconnected and resetting the count.
                        // A pass finds no shared service does not count as an attempt.
                        if (!isconnected) {

                            if (connectTimes < 5 && !isconnected) {

                                BluetoothLeService servicer = App.getInstance().getBluetoothLeService();
                                if (servicer != null) {
                                    servicer.connect(mac);
                                    connectTimes++;

                                }
                                handler.sendEmptyMessageDelayed(RECONECT, DELAY);
                            }
                        }
                        break;
                    case LockingActivity.B_LOCK_SUCESS:

                        lockSucess();//结束订单

                        break;

                }
            }
        };
    }

    private void definReceiver() {
        // Turns GATT broadcasts into state and messages: connected sets the flag and resets the
        // count, disconnected starts reconnecting, services discovered requests the token after
        // 500 ms, and real data is decoded with the cached "KEY".
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                switch (action) {
                    case "com.nokelock..ACTION_GATT_CONNECTED":
                        isconnected = true;
                        connectTimes = 0;

                        break;
                    case "com.nokelock..ACTION_GATT_DISCONNECTED":
                        isconnected = false;
                        handler.sendEmptyMessage(RECONECT);

                        break;
                    case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);//获取token

                        break;
                    case "com.nokelock..ACTION_BLE_REAL_DATA":
                        if (intent.hasExtra("data")) {
                            parseData(intent.getStringExtra("data"), mACache.getAsBinary("KEY"));

                        }
                        break;

                }
            }
        };
    }

    //解析数据
    private void parseData(String value, byte[] key) {
        byte[] values = HexUtils.hexStringToBytes(value);
        byte[] x = new byte[16];
        // Bytes past the sixteenth are ignored; a frame shorter than 16 bytes makes arraycopy
        // throw.
        System.arraycopy(values, 0, x, 0, 16);
        byte[] decrypt = BluetoothLeService.Decrypt(x, key);
        String transfer = null;
        transfer = HexUtils.bytesToHexString(decrypt);
        if (transfer != null) {
            String decryptString = transfer.toUpperCase();
            if (decryptString.startsWith("0602")) {
                if (decrypt != null && decrypt.length == 16) {
                    // The hex prefix is confirmed against the raw bytes before the four token
                    // bytes are copied.
                    if (decrypt[0] == (byte) 0x06 && decrypt[1] == (byte) (0x02)) {
                        token[0] = decrypt[3];
                        token[1] = decrypt[4];
                        token[2] = decrypt[5];
                        token[3] = decrypt[6];
                        getLockState();

                    }
                }
            } else if (decryptString.startsWith("0508"))//关闭
            {
                if (decryptString.startsWith("05080101")) {

                } else if (mACache.getAsString(Config.p2_LogId) != null) {
                    handler.sendEmptyMessage(LockingActivity.B_LOCK_SUCESS);

                }
            } else if (decryptString.startsWith("0502"))//开关
            {
                if (decryptString.startsWith("05020101")) {

                } else if (mACache.getAsString(Config.p2_LogId) != null) {

                }
            } else if (decryptString.startsWith("050F")) {
                if (decryptString.startsWith("050F0101"))//关
                {
                    String ridingstatus = mACache.getAsString("riding_status");
                    if ("1".equals(ridingstatus)) {
                        handler.sendEmptyMessage(LockingActivity.B_LOCK_SUCESS);
                        // Clearing the flag here means a later disconnect broadcast is needed
                        // before the reconnect loop runs again.
                        isconnected = false;
                    }
                } else if ("0".equals(mACache.getAsString("riding_status"))) {

                }
            }

        }
    }

    //停止骑行
    private void lockSucess() {
        // Needs a cached user id, lock number and order number, or nothing happens. The cache is
        // cleared when the server has ended the order, so an order that failed to end stays
        // cached with "riding_status" still "1".
        userId = mACache.getAsString("user_id");
        if (userId != null && bluetoothLockNumber != null && orderNumber != null) {
            apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data == null) {
                            Log.e("mtag", logPath + "结束订单回调 data=null");
                        } else if ("10000".equals(data.code)) {

                            // The Bluetooth link is closed and the order's cache cleared only after
                            // the server confirms with code "10000".
                            LockingActivity.closeBluetooth();
                            mACache.remove("denumber");
                            mACache.remove(Config.p2_LogId);
                            mACache.remove("KEY");
                            mACache.put("riding_status", "2");//是否在骑行

                        }


                    }


                }
            });

        }
    }

    //更新订单
    private void updateOrder() {
        // Reloads the order id and lock number each time, but the user id only when it is still
        // unset; the request is sent only when all three exist.
        orderNumber = mACache.getAsString(Config.p2_LogId);
        if (userId == null)
            userId = mACache.getAsString("user_id");
        bluetoothLockNumber = mACache.getAsString("denumber");
        if (orderNumber != null && userId != null && bluetoothLockNumber != null) {
            apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data == null) {
                            Log.e("mtag", logPath + "更新订单成功 data=null");
                        } else if ("10000".equals(data.code)) {
                            //推送信息
                            EventUtil.post("unlocking_success");

                        }


                    }


                }
            });

        }


    }

    private ServiceConnection connection = new ServiceConnection() {
        // The service is shared through App only after initBluetooth succeeds; if the adapter then
        // exists but is off, the enable prompt opens under RequestBP.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            BluetoothLeService localService = ((BluetoothLeService.LocalBinder) service).getService();
            if (localService.initBluetooth()) {
                App.getInstance().setBluetoothLeService(localService);
                BluetoothAdapter mBluetoothAdapter = localService.getmBluetoothAdapter();
                //蓝牙开启状态
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, RequestBP);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing App's reference makes the GET_TOKEN and RECONECT paths see no service.
            App.getInstance().setBluetoothLeService(null);
        }
    };

    //获取解锁状态
    private void getLockState() {

        // Builds a 16-byte frame with the stored token at positions 4 to 7 and writes it with the
        // cached "KEY".
        sendDataBytes = new byte[]{5, 14, 1, 1, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
        App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, mACache.getAsBinary("KEY"));

    }

    /**
     * Syncs "riding_status" with the server. State 0 sets "2" unless it is already "2", first
     * posting the ride data when the old value was "3". State 1 sets "1" unless it is already "1",
     * caches the bike number as "denumber" and posts "unlocking_success". Other states change
     * nothing.
     */
    private void checkRideState() {
        String user_id = mACache.getAsString("user_id");
        if (user_id == null) {

        }
        if (checkLogin()) {
            apiHelper.getRiding(mACache.getAsString("user_id"), getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data != null) {
                            if ("10000".equals(data.code)) {
                                int state = data.getData().getR5_Status();
                                if (state == 0) {//骑行结束
                                    if (!"2".equals(mACache.getAsString("riding_status"))) {
                                        // Example: onDestroy left "3" while a ride was open and
                                        // the server now reports 0, so the ended ride is posted
                                        // once before the status becomes "2".
                                        if ("3".equals(mACache.getAsString("riding_status"))) {
                                            EventUtil.post(data.getData());
                                        }
                                        mACache.put("riding_status", "2");//骑行结束
                                    }
                                } else if (state == 1) {//骑行中
                                    if (!"1".equals(mACache.getAsString("riding_status"))) {
                                        mACache.put("riding_status", "1");//骑行状态
                                        mACache.put("denumber", data.getData().getR6_BikeNo());//自行车编号
                                        EventUtil.post("unlocking_success");
                                    }
                                }

                            }
                        }
                    }


                }
            });

        }
    }


}
