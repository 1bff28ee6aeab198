/*
 * Drives one unlock attempt for the lock whose number is the tail of the scanned url passed in the
 * intent. The Bluetooth path asks the server for permission, fetches the lock's MAC, password and
 * key, and connects through BluetoothLeService. It then trades decrypted 16-byte frames with the
 * lock to read a token, check state, create a server order, unlock and update the order. The
 * network path asks the server to unlock and polls the lock status. A single main-thread Handler,
 * with counters and flags such as iscreateNOrder, isCreateOrder and isDelingUnlocking, orders
 * these steps, retries, switches to the network path and ends the screen with a countdown.
 */
package com.obroro.piaoyang.controller.lock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.piaoyang.App;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.bluetooth.BluetoothLeService;
import com.obroro.piaoyang.controller.bluetooth.SampleGattAttributes;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.UnlockHttpDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BOderModel;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.BleDevice;
import com.obroro.piaoyang.model.LockModel;
import com.obroro.piaoyang.model.LockStatusModel;
import com.obroro.piaoyang.model.MacModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.EventUtil;
import com.obroro.piaoyang.util.HexUtils;
import com.obroro.piaoyang.util.StatusUtil;
import com.obroro.piaoyang.util.StringUtils;
import com.obroro.piaoyang.view.RingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Both unlock paths report back only through handler messages and flag fields, so a step's outcome
 * is read from which message it sends next rather than from a return value.
 */
@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends BaseBackActivity {

    private static final String TAG = "LockingActivity";

    /**
     * Prefix joined to every debug log message written from this screen.
     */
    private String logPath = "LockingActivity   ";
    private static final int UNLOCK_SUCESS = 10;


    private MyCustomDialog useBluetoothDialog = null;

    public static final String UNLOCKING_SUCCESS = "unlocking_success";
    private static final int REMOVE_ORDER = 26;
    public static final int CHECK_SERVICE = 11;
    public static final int GET_TOKEN = 12;
    private static final int BLUETOOTH_UNLOCK = 13;
    public static final int B_LOCK_STATE = 14;
    private static final int CHECK_BN_PERMISION = 15;
    private static final int UNLOCK_FAILED_TRUE = 16;
    private static final int GET_MAC = 17;
    private static final int INTERNET_UNLOCK = 24;
    /**
     * Its case in the handler polls the lock status on a two second loop after a network unlock
     * request.
     */
    public static final int CHECK_LOCK = 0x7f;
    private static final int CHECK_LOCK_NORESPONSE = 25;
    private String url = null;
    private static final int CHECK_ENERGY = 17;
    public static final int B_LOCK_SUCESS = 23;
    public static final int CHECK_TOKEN = 27;
    public static final int RECONECT = 22;
    /**
     * Created during construction on the main thread, so every message, including those posted
     * from the countdown thread, is handled on the UI thread and may touch views.
     */
    private LockingHandler handler = new LockingHandler();
    private static final int START_TIME = 21;
    /**
     * Read from a resource in initUI; the lock number is always the last lock_num_length
     * characters of the url.
     */
    private int lock_num_length;
    /**
     * Holds every HTTP delegate handed to apiHelper so onDestroy can hide their dialogs; the
     * String values are always empty.
     */
    HashMap<HttpUIDelegate, String> stack;
    /**
     * Set once the CHECK_LOCK loop runs, or after the first non-open status reply starts it, so
     * later replies do not start a second loop.
     */
    private boolean isResponseClosed;
    MyCustomDialog unlockFieldDialog = null;

    /**
     * Left empty together with onKeyDown, so the user cannot leave with Back; the screen ends
     * through the countdown or a dialog button.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Only acts when ante is true: shows the generic failure text, hides the ring and starts the
     * three second exit countdown. Unlike the no-argument overload, it never falls back to network
     * unlocking.
     */
    private void unlockFaided(boolean ante) {
        if (ante) {
            mTvMsg.setText(getString(R.string.unlock_failed));
            ringView.setVisibility(View.GONE);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Counts failed HTTP status checks; after five, each spaced two seconds apart, the attempt is
     * shown as failed.
     */
    private int no_response;

    /**
     * Asks the server for the lock's state once and acts on the answer. A successful reply with R1
     * status 1 completes the network unlock. Any other status starts or continues the CHECK_LOCK
     * polling. A transport failure schedules CHECK_LOCK_NORESPONSE.
     */
    private void checkLockStatus(final String denumber) {
        HttpUIDelegate d = getHttpUIDelegate();
        stack.put(d, "");
        apiHelper.checkLock(userId, denumber, d, "", new ApiCallback<LockStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockStatusModel lockStatus) {
                super.onApiCallback(response, lockStatus);
                if (response.isSuccessful()) {
                    // A successful response with no body is treated as still pending and polls
                    // again with the same lock number, unless the loop already does.
                    if (lockStatus == null) {
                        if (!isResponseClosed) {
                            handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
                            isResponseClosed = true;
                        }
                    } else {
                        if ("10000".equals(lockStatus.code)) {
                            // Status 1 is the only value that counts as open. isunlock is set to
                            // true so that the pending CHECK_LOCK and CHECK_LOCK_NORESPONSE
                            // messages stop polling, and riding_status becomes "1".
                            if (lockStatus.getData().getR1_Status() == 1) {
                                mTvMsg.setText("开锁成功");
                                isunlock = true;
                                mACache.put("denumber", denumber);
                                mACache.put("riding_status", "1");
                                EventUtil.post(UNLOCKING_SUCCESS);
                                wheelRotation();
                                ringView.setVisibility(View.GONE);
                                count();
                                mTvSkip.setVisibility(View.VISIBLE);
                            } else {
                                // A non-open reply posts CHECK_LOCK only when no loop runs yet; its
                                // case re-posts itself, so the later replies rely on that loop.
                                if (!isResponseClosed) {
                                    handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
                                    isResponseClosed = true;
                                }
                            }
                        } else {
                            // Any code other than 10000 shows the server's message and ends the
                            // screen through the countdown.
                            mTvMsg.setText(lockStatus.codeMsg);
                            count();
                            mTvSkip.setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    // For example, the first five failures each post CHECK_LOCK_NORESPONSE after
                    // two seconds, giving about ten seconds of retries. The sixth failure reports
                    // the failure instead.
                    if (no_response < 5) {
                        no_response++;
                        handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK_NORESPONSE, denumber), 2000);
                    } else {
                        mTvMsg.setText(R.string.unlock_failed);
                        // isShownDialog ensures that only one failure dialog is ever shown per
                        // screen, whichever path reaches it first.
                        if (isShownDialog) {
                            showChooseDialog(getString(R.string.unlock_failed_not_sure));
                            isShownDialog = false;
                        }
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @ViewById(R.id.tv_msg)
    TextView mTvMsg;

    @ViewById(R.id.tv_skip)
    TextView mTvSkip;

    /**
     * Either button dismisses the dialog and posts message 0, which finishes the activity.
     */
    private void showChooseDialog(String msg) {
        unlockFieldDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, getString(R.string.unlock_failed), msg, new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                if (unlockFieldDialog != null) {
                    unlockFieldDialog.dismiss();
                }
                handler.sendEmptyMessage(0);

            }
        });
        unlockFieldDialog.show();

    }

    /**
     * A background thread posts messages 3, 2, 1 and 0, one second apart. The handler's default
     * case shows "3秒后自动跳转" and so on, and message 0 calls finish(), so the screen closes about
     * three seconds after count() starts.
     */
    private void count() {
        // 开启倒计时
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 3; i >= 0; i--) {
                    handler.sendMessage(handler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Resets the cached ride state before the views exist. The order id and KEY are removed, so a
     * stale Bluetooth order cannot satisfy the cache checks in createOrder and onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mACache = ACache.get(this);
        mACache.put("riding_status", "0");
        mACache.remove(Config.p2_LogId);
        mACache.remove("KEY");
        // Turns off the backVisible flag inherited from BaseBackActivity.
        backVisible = false;
        mACache.remove("book_flag");
    }

    @AfterViews
    void initUI() {
        // The stack map is created here, so any HTTP call must come after initUI; onDestroy also
        // iterates it.
        stack = new HashMap<>();
        ivLeftWheel = (ImageView) findViewById(R.id.iv_left_wheel);
        ivRightWheel = (ImageView) findViewById(R.id.iv_right_wheel);
        ringView = (RingView) findViewById(R.id.ringview);

        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");

        StatusUtil.setStatus(this, "#FFFFFF", true);
        // The url extra must be present; a null value would throw on the length check below.
        String mUrl = getIntent().getStringExtra("url");
        url = mUrl;
        lock_num_length = getResources().getInteger(R.integer.lock_num_length);
        if (mUrl.length() < lock_num_length) {
            unlockFaided(true, getString(R.string.incorect_scan));
        } else {
            // For example, with lock_num_length 4, a url ending in "x1234" gives the Bluetooth
            // lock number "1234".
            bluetoothLockNumber = mUrl.substring(mUrl.length() - lock_num_length, mUrl.length());
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter opens the dialog that lets the user enable Bluetooth
            // or fall back to network unlocking.
            if (adapter != null && adapter.isEnabled()) {
                intiBlueTooth();
            } else {
                // 提示打开蓝牙
                showChooseDialog();
            }
        }

    }


    // 上传使用网络开锁的单号
    private void unLocking(String mUrl) {
        // Returns at once if either kind of order has already been started, so the unlock request
        // is sent at most once.
        if (isCreateOrder || iscreateNOrder) {
            return;
        }
        // Setting iscreateNOrder freezes the Bluetooth path: connect, RECONECT, the connected
        // broadcast and parseData all check it before acting.
        iscreateNOrder = true;
        // Drops every pending Bluetooth retry, token check and countdown message, so only the
        // network flow drives the handler from here on.
        handler.removeCallbacksAndMessages(null);
        if (userId == null) {
            userId = mACache.getAsString("user_id");
        }
        if (mUrl.length() < lock_num_length) {
            unlockFaided(true, getResources().getString(R.string.incorect_scan));
            return;
        }
        // Uses the same tail-of-url rule as initUI to get the lock number that the status polling
        // sends to checkLockStatus.
        final String lockNum = mUrl.substring(mUrl.length() - lock_num_length, mUrl.length());
        UnlockHttpDelegate delegate = getUnlockHttpDelegate(handler, lockNum);
        stack.put(delegate, "");
        apiHelper.unlocking(userId, mUrl, delegate, "", new ApiCallback<LockModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockModel mLock) {
                // Both code 10000 and an empty body go straight to status polling. The lock's
                // actual state, not this reply, decides success.
                if (response.isSuccessful()) {
                    if (mLock == null) {
                        handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                    } else {
                        switch (mLock.code) {
                            case "10000":
                                handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                break;
                            default:
                                mTvMsg.setText(mLock.codeMsg);
                                // Any other code is final: the message is shown and the choice
                                // dialog appears once, with no polling.
                                if (isShownDialog) {
                                    isShownDialog = false;
                                    showChooseDialog(mLock.codeMsg);
                                }
                                break;
                        }
                    }
                } else {
                    // A transport failure still polls the lock status, because the request may
                    // have reached the server.
                    handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                }

            }
        });
    }


    /**
     * Shows a specific failure message and starts the exit countdown. Unlike the one-argument
     * form, it leaves the ring visible.
     */
    private void unlockFaided(boolean ante, String msg) {
        if (ante) {
            mTvMsg.setText(msg);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
            // 计数退出
        }
    }

    /**
     * Consumes Back key-down events so that the key never reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent key) {
        if (key.getAction() == KeyEvent.ACTION_DOWN && key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, key);
        }
    }

    /**
     * Counts RECONECT attempts; after eight, spaced three seconds apart, the handler gives up on
     * connecting.
     */
    private int connectTimes = 0;

    /**
     * Before API 23, it checks the two install-time Bluetooth permissions. From 23 on, it checks
     * only coarse location, which BLE scanning needs there.
     */
    private boolean checkBlueToothPermission() {
        boolean ante = true;
        PackageManager pm = this.getPackageManager();
        if (Build.VERSION.SDK_INT < 23) {
            if (pm.checkPermission("android.permission.BLUETOOTH", this.getPackageName()) != PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission("android.permission.BLUETOOTH_ADMIN", this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                ante = false;
            }
        } else {
            if (pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                ante = false;
            }
        }
        return ante;
    }


    /**
     * Starts the service binding and the permission check through initBLE. It then registers the
     * GATT broadcast receiver and, unless an unlock has already succeeded, requests location
     * permission.
     */
    private void intiBlueTooth() {
        initBLE();
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        if (unlockstate == null || !unlockstate) {
            refreshDevice();
        }
    }

    /**
     * Used after a Bluetooth order exists: marks the attempt as committed and restarts the
     * RECONECT loop. From then on, failures end the screen instead of switching to network
     * unlocking.
     */
    private void unLocking(String bluetoothMac, boolean ante) {
        isDelingUnlocking = true;
        isSucess = false;
        handler.sendEmptyMessage(RECONECT);
    }


    private boolean isScanning = false;


    /**
     * True once the network unlock request has been sent; never reset.
     */
    private boolean iscreateNOrder = false;
    private static final long CHECK_DELAY = 2 * 1000;


    // 蓝牙连接服务
    private void connect(String bluetootMac) {
        // Does nothing once a network order exists or the link is already up. This lets RECONECT
        // call it every three seconds without opening duplicate connections.
        if (!iscreateNOrder && !isBConnected) {
            BluetoothLeService mService = App.getInstance().getBluetoothLeService();
            // Needs a bound service and a MAC that passes StringUtils.checkMac; the MAC is set
            // only by getMac.
            if (mService != null && StringUtils.checkMac(bluetootMac)) {
                mService.connect(bluetootMac);
            } else {
                // Before a Bluetooth order exists, a missing service or bad MAC switches to
                // network unlocking. After one exists, the failure is shown only when a MAC is
                // known.
                if (!isDelingUnlocking) {
                    unlockFaided();
                } else {
                    if (bluetootMac != null)
                        unlockFaided(true);
                }
            }
        }

    }


    private ImageView ivLeftWheel;
    private ImageView ivRightWheel;
    private RingView ringView;

    private List<BleDevice> bleDeviceList = new ArrayList<>();

    /**
     * Requests the server permission check and binds BluetoothLeService. onServiceConnected may
     * post CHECK_BN_PERMISION again once the adapter is ready.
     */
    private void initBLE() {
        handler.sendEmptyMessage(CHECK_BN_PERMISION);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Request code 101 is the only one permissionSuccess reacts to.
     */
    private void refreshDevice() {

        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);


    }

    private int REQUEST_CODE_PERMISSION = 0x099;
    private int record = 0;

    /**
     * 请求权限
     */
    public void requestPermission(String[] permissions, int requestCode) {
        // The code is stored so that onRequestPermissionsResult only handles answers to the latest
        // request.
        this.REQUEST_CODE_PERMISSION = requestCode;
        if (checkPermissions(permissions)) {
            permissionSuccess(REQUEST_CODE_PERMISSION);
        } else {
            List<String> needPermissions = getDeniedPermissions(permissions);
            // Requests only the permissions not yet granted; if all are already granted,
            // permissionSuccess runs at once with no system prompt.
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]), REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Only request code 101 is handled, and it runs checkBlueToothPermission.
     */
    public void permissionSuccess(int requestCode) {
        switch (requestCode) {
            case 101:
                checkBlueToothPermission();
                break;
            default:
                break;
        }
    }

    public void permissionFail(int requestCode) {

    }

    /**
     * 检测是否说有的权限都已经授权
     */
    private boolean verifyPermissions(int[] grantResults) {
        // An empty grantResults array, which the system returns when a request is interrupted,
        // counts as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean checkPermissions(String[] permissions) {
        // Below API 23, runtime permissions do not exist, so this always reports all granted
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission that still needs a rationale is included even if the first test passed.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers to older request codes are ignored; a denial opens the tips dialog that leads to
        // the app settings.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION);
            } else {
                permissionFail(REQUEST_CODE_PERMISSION);
                showTipsDialog();
            }
        }
    }

    private MyCustomDialog canceBluetoothDialog = null;

    /**
     * 显示提示信息
     */
    private void showTipsDialog() {
        // The confirm button opens the app settings page and leaves this dialog up; cancel records
        // riding_status "2" and closes the screen.
        canceBluetoothDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "提示信息"
                , "当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。"

                , new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirmd:
                        startAppSettings();
                        break;
                    case R.id.btn_canceld:
                        // riding_status "2" is written only here, when the user cancels after
                        // refusing permissions.
                        mACache.put("riding_status", "2");
                        if (canceBluetoothDialog != null) {
                            canceBluetoothDialog.dismiss();
                            canceBluetoothDialog = null;
                        }
                        finish();
                        break;
                }
            }
        });
        canceBluetoothDialog.show();
    }

    /**
     * 弹出打开蓝牙
     */
    private void showChooseDialog() {
        // Confirm starts Bluetooth setup, and the bound service then asks the system to enable the
        // adapter. The not-use button switches to network unlocking with the original url.
        useBluetoothDialog = new MyCustomDialog(this, new String[]{getString(R.string.not_use), "确定"}, getString(R.string.open_bluetooth), getString(R.string.bluetooth_require), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirmd:
                        // 初始化蓝牙
                        intiBlueTooth();
                        break;
                    case R.id.btn_canceld:
                        // 取消
                        unLocking(getIntent().getStringExtra("url"));
                        break;
                }
                // Dismissed after either button, so each choice runs once.
                useBluetoothDialog.dismiss();
            }
        });
        useBluetoothDialog.show();
    }


    /**
     * 跳转到当前应用的设置界面
     */
    private void startAppSettings() {
        // Opens the system details page for this package, where the user can grant the refused
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the enable-Bluetooth request from onServiceConnected. Success restarts
        // the server permission check, and cancel shows the tips dialog.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                handler.sendEmptyMessage(CHECK_BN_PERMISION);
            } else if (resultCode == RESULT_CANCELED) {
                showTipsDialog();
            }
        }
    }

    /**
     * Central state machine: each case runs one step, and retries are made by reposting with a
     * delay. A fixed set of counters (connectTimes, check_times, gettoken_time) limits the loops.
     */
    private class LockingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UNLOCK_SUCESS:
                    unlockSucess();

                    break;
                case GET_TOKEN:
                    // Writes the token request; doGetToken ensures that only one CHECK_TOKEN
                    // watchdog starts per connection, and the disconnect broadcast clears it.
                    getToken(key);
                    if (token == null && !doGetToken) {
                        handler.sendEmptyMessageDelayed(CHECK_TOKEN, 3 * 1000);
                        doGetToken = true;
                    }
                    break;
                case CHECK_LOCK_NORESPONSE:
                    // Stops the retry chain once a status reply has already reported the lock
                    // open.
                    if (isunlock == null || !isunlock) {
                        // 不响应
                        String number = (String) msg.obj;
                        checkLockStatus(number);
                    }
                    break;
                case RECONECT:
                    // Every three seconds it calls connect until the connected broadcast sets
                    // isBConnected, at most eight times. That broadcast also clears this pending
                    // message.
                    if (!iscreateNOrder) {
                        if (!isBConnected && connectTimes < 8) {
                            connectTimes++;
                            connect(mac);
                            handler.sendEmptyMessageDelayed(RECONECT, 3 * 1000);
                        } else {
                            if (isDelingUnlocking) {
                                unlockFaided(true);
                            } else {
                                unlockFaided();
                            }
                        }

                    }
                    break;
                case START_TIME:
                    // Sends the unlock frame unless a success reply has already arrived; it needs
                    // token, paswd and key.
                    if (!isUnlockSucess) {
                        unlock(paswd, key);
                    }
                    break;
                // The first RESET sends the reset frame. A second one means a retry has already
                // failed, so the cached order id is removed and the attempt is shown as failed.
                case RESET:
                    if (!isReseted) {
                        isReseted = true;
                        reset(key);
                    } else {
                        handler.sendEmptyMessage(REMOVE_ORDER);
                        unlockFaided(true);
                    }
                    break;
                case UPDATE_B_ORDER:
                    updateOrder();
                    break;
                case CREATE_B_ORDER:
                    createOrder();
                    break;
                case GET_MAC:
                    getMac();
                    break;
                case CHECK_BN_PERMISION:
                    getMacPermission(url);
                    break;
                // While services are still not discovered, it reconnects and checks again every
                // two seconds.
                case CHECK_SERVICE:
                    // 未发现服务时重连并再次检查
                    if (!isfind) {
                        checkService();
                        sendEmptyMessageDelayed(CHECK_SERVICE, CHECK_DELAY);
                    }
                    break;
                case UNLOCK_FAILED_TRUE:
                    unlockFaided(true);
                    break;
                case B_LOCK_STATE:
                    getLockState(key);
                    break;
                case B_LOCK_SUCESS:
                    lockSucess();
                    break;
                case INTERNET_UNLOCK:
                    unlockFaided();
                    break;
                case REMOVE_ORDER:
                    if (mACache.getAsString(Config.p2_LogId) != null) {
                        Log.d("mtag", logPath + "移除蓝牙订单号");
                        mACache.remove(Config.p2_LogId);
                    }
                    break;

                // Each pass queries the status and re-posts itself after two seconds, carrying the
                // lock number. With 14 passes this polls for about 28 seconds before showing the
                // not-sure dialog.
                case CHECK_LOCK:
                    if (isunlock == null || !isunlock) {
                        if (check_times < 14) {
                            isResponseClosed = true;
                            String number = (String) msg.obj;
                            checkLockStatus(number);
                            Message message = handler.obtainMessage();
                            message.what = CHECK_LOCK;
                            message.obj = msg.obj;
                            check_times++;
                            handler.sendMessageDelayed(message, 2000);
                        } else {
                            mTvMsg.setText(getString(R.string.unlock_failed));
                            if (isShownDialog) {
                                showChooseDialog(getString(R.string.unlock_failed_not_sure));
                                isShownDialog = false;
                            }
                            mTvSkip.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Up to three rounds, two seconds apart. If a CHECK_TOKEN is already queued, this
                // pass is skipped, so overlapping chains do not count twice.
                case CHECK_TOKEN:
                    if (token == null && gettoken_time < 3) {
                        if (hasMessages(CHECK_TOKEN)) {
                            Log.w("mTag", "hasMessage check token ");
                            break;
                        }
                        gettoken_time++;
                        handler.sendEmptyMessage(GET_TOKEN);
                        handler.sendEmptyMessageDelayed(CHECK_TOKEN, 2 * 1000);
                    } else if (token == null && gettoken_time >= 3) {
                        if (isDelingUnlocking) {
                            unlockFaided(true);
                        } else {
                            unLocking(url);
                        }
                    }
                    break;
                // Sent by the countdown's last tick and by the failure choice dialog.
                case 0:
                    finish();
                    break;
                // Reached by the countdown values 3, 2 and 1, which are shown as seconds left.
                default:
                    mTvSkip.setText(msg.what + "秒后自动跳转");
                    break;
            }
        }
    }

    /**
     * Allows exactly one reset frame per screen; see the RESET case.
     */
    private boolean isReseted = false;
    private boolean isPaused = false;
    private boolean doGetToken = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaused) {
        }
    }


    private int gettoken_time = 0;

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    private boolean isResetSucess = false;
    private boolean isShownUsed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages must go first, so no retry or countdown runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        try {
            // Unregistering throws IllegalArgumentException when the receiver was never
            // registered, as when the url was too short; that case is ignored.
            if (broadcastReceiver != null && !broadcastReceiver.getDebugUnregister()) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException ignored) {

        }
        ivLeftWheel.clearAnimation();
        ivRightWheel.clearAnimation();
        try {
            if (connection != null)
                unbindService(connection);
        } catch (IllegalArgumentException ignored) {

        }

        // The Bluetooth link is closed only when no order id is cached.
        if (mACache.getAsString(Config.p2_LogId) == null) {
            closeBluetooth();// 释放蓝牙
        }
        if (canceBluetoothDialog != null) {
            canceBluetoothDialog.dismiss();
        }
        if (useBluetoothDialog != null) {
            useBluetoothDialog.dismiss();
        }
        if (unlockFieldDialog != null) {
            unlockFieldDialog.dismiss();
        }
        // Hides any dialog still held by an HTTP delegate started from this screen.
        Set<Map.Entry<HttpUIDelegate, String>> set = stack.entrySet();
        for (Map.Entry<HttpUIDelegate, String> en : set) {
            en.getKey().hideDialog(null, en.getValue());
        }
    }


    /**
     * Static, so other screens can release the shared service kept in App.
     */
    public static void closeBluetooth() {
        BluetoothLeService service = App.getInstance().getBluetoothLeService();
        if (service != null) {
            service.close();
        }
    }


    /**
     * Asks the server whether this user may unlock this url by Bluetooth. Only code 10000
     * continues to GET_MAC.
     */
    private void getMacPermission(String url) {
        HttpUIDelegate d = getHttpUIDelegate();
        stack.put(d, "");
        apiHelper.getBlueToothPermision(userId, url, d, "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel model) {
                super.onApiCallback(response, model);
                // A transport failure or empty body retries immediately, as many times as the
                // check_bluetooth_net_permission_times resource allows, and then switches to
                // network unlocking.
                if (response != null && response.isSuccessful() && model != null && "10000".equals(model.code)) {
                    handler.sendEmptyMessage(GET_MAC);
                } else if (response == null || !response.isSuccessful() || model == null) {
                    // 获取蓝牙权限失败
                    if (checkBluetoothNetPermision < getResources().getInteger(R.integer.check_bluetooth_net_permission_times)) {
                        handler.sendEmptyMessage(CHECK_BN_PERMISION);
                        checkBluetoothNetPermision++;
                    } else {
                        handler.sendEmptyMessage(INTERNET_UNLOCK);

                    }
                } else {
                    // Code 10087 gets one delayed retry, with the delay taken from a resource. If
                    // it comes back a second time, the server message is shown once.
                    if ("10087".equals(model.code)) {
                        if (!isShownUsed) {
                            handler.sendEmptyMessageDelayed(CHECK_BN_PERMISION, getResources().getInteger(R.integer.check_bluetooth_net_permision_used));
                            isShownUsed = true;
                        } else if (isShownDialog) {
                            showChooseDialog(model.codeMsg);
                            isShownDialog = false;
                        }
                    } else {
                        if (isShownDialog) {
                            showChooseDialog(model.codeMsg);
                            isShownDialog = false;
                        }

                    }
                }
            }
        });

    }

    /**
     * Set in initUI from the url tail and sent with every order request.
     */
    private String bluetoothLockNumber = null;

    /**
     * Loads the lock's MAC, password and key in one request. With a complete set it starts
     * connecting. A reply code other than 10000 switches to network unlocking, and a transport
     * failure is retried up to five times.
     */
    private void getMac() {

        HttpUIDelegate delegate = getHttpUIDelegate();
        stack.put(delegate, "");
        apiHelper.getMac(userId, bluetoothLockNumber, delegate, "", new ApiCallback<MacModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MacModel mac) {
                super.onApiCallback(response, mac);
                if (response.isSuccessful()) {
                    if (mac != null) {
                        if ("10000".equals(mac.code)) {
                            // The field is written with a qualified name because the callback
                            // parameter mac hides it.
                            LockingActivity.this.mac = mac.getData().getMacaddress();
                            paswd = mac.getData().getPass();
                            key = mac.getData().getKey();
                            // Both byte arrays are needed later to build and decrypt frames, so a
                            // missing one fails the screen with its own message.
                            if (key == null) {
                                unlockFaided(true, getString(R.string.error_key));
                            } else if (paswd == null) {
                                unlockFaided(true, getString(R.string.error_pwd));
                            } else {
                                handler.sendEmptyMessage(RECONECT);
                            }
                        } else {
                            unlockFaided();
                        }
                    }

                } else {
                    // For example, failures one to five each repost GET_MAC; the sixth resets the
                    // counter and switches to network unlocking.
                    if (get_mac_times < 5) {
                        handler.sendEmptyMessage(GET_MAC);
                        get_mac_times++;
                    } else {
                        get_mac_times = 0;
                        unlockFaided();
                    }
                }
            }
        });
    }


    private ACache mACache;
    /**
     * Set before the request is sent and never cleared, so CREATE_B_ORDER messages that arrive
     * while it runs do nothing.
     */
    private boolean isCreateOrder = false; // 防止重复创建订单

    private String userId;

    /**
     * Creates the server order for a Bluetooth unlock. It is allowed only when no order of either
     * kind exists and no order id is cached.
     */
    private void createOrder() {
        //判断是否重复创建订单
        if (!isCreateOrder && !iscreateNOrder && mACache.getAsString(Config.p2_LogId) == null) {
            isCreateOrder = true;
            HttpUIDelegate delegate = getHttpUIDelegate();
            stack.put(delegate, "");
            apiHelper.createBluetoothOrder(userId, bluetoothLockNumber, delegate, "", new ApiCallback<BOderModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BOderModel orderModel) {
                    super.onApiCallback(response, orderModel);
                    if (response.isSuccessful()) {
                        if (orderModel != null) {
                            if ("10000".equals(orderModel.code)) {
                                // Only the first order number is kept; a second success reply is
                                // logged and ignored.
                                if (orderNumber == null) {
                                    orderNumber = orderModel.getData().getData();
                                    mACache.put(Config.p2_LogId, orderNumber);
                                    mACache.put("denumber", bluetoothLockNumber);
                                    mACache.put("KEY", key);
                                    if (orderNumber != null) {
                                        // An open link sends the unlock frame at once; otherwise
                                        // the committed reconnect loop is started.
                                        if (isBConnected) {
                                            unlock(paswd, key);
                                        } else {
                                            unLocking(mac, true);
                                        }

                                    } else {
                                        unlockFaided(true);
                                    }
                                } else {
                                    Log.e("mtag", logPath + "order Number !=null ,有生成过一个订单");
                                }

                            } else {
                                unlockFaided(true);
                            }
                        }


                    } else {
                        unlockFaided(true);
                    }
                }
            });
        }
    }

    /**
     * Sends nothing until createOrder has stored orderNumber. A code 10000 reply triggers the
     * success screen.
     */
    private void updateOrder() {
        if (orderNumber != null) {
            HttpUIDelegate delegate = getHttpUIDelegate();
            stack.put(delegate, "");
            apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, delegate, "", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel defaultModel) {
                    super.onApiCallback(response, defaultModel);
                    if (response.isSuccessful()) {
                        if (defaultModel != null) {
                            if ("10000".equals(defaultModel.code)) {
                                handler.sendEmptyMessage(UNLOCK_SUCESS);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports the finished order to the server; the reply changes no state here.
     */
    private void lockSucess() {
        HttpUIDelegate d = getHttpUIDelegate();
        stack.put(d, "");
        apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, d, "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel defaultModel) {
                super.onApiCallback(response, defaultModel);
                if (response.isSuccessful()) {
                    if (defaultModel != null) {
                        if ("10000".equals(defaultModel.code)) {
                        }
                    }
                }
            }
        });
    }

    /**
     * unlockstate true stops intiBlueTooth from requesting location permission again.
     */
    private void unlockSucess() {
        mTvMsg.setText("开锁成功");
        unlockstate = true;
        mACache.put("denumber", bluetoothLockNumber);
        EventUtil.post(UNLOCKING_SUCCESS);
        count();
        mTvSkip.setVisibility(View.VISIBLE);
        ringView.setVisibility(View.GONE);
        wheelRotation();
    }

    /**
     * Switches to network unlocking unless either order has already been started, in which case it
     * clears pending messages and, after a Bluetooth order, shows the failure. It is used by the
     * steps that run before a Bluetooth order exists.
     */
    private void unlockFaided() {
        handler.removeCallbacksAndMessages(null);
        // Pending messages are cleared even when it returns here; once a Bluetooth order exists,
        // the failure is shown and the screen ends.
        if (isCreateOrder || iscreateNOrder) {
            unlockFaided(isCreateOrder);
            return;
        }
        unLocking(url);// 重新上传带服务器开锁
    }


    /**
     * Writes the fixed gettoken frame with the given key. Missing service or key fails the screen
     * or falls back, depending on isDelingUnlocking.
     */
    public void getToken(byte[] key) {
        BluetoothLeService mService = App.getInstance().getBluetoothLeService();
        if (mService != null && key != null) {
            mService.writeCharacteristic(gettoken, key);
        } else {
            if (isDelingUnlocking) {
                unlockFaided(true);
            } else {
                unlockFaided();
            }
        }
    }

    /**
     * 检验是否发现服务
     */

    private void checkService() {
        // Expects a bound service; it drops the link and reconnects to the fetched MAC.
        if (!isfind) {
            BluetoothLeService mService = App.getInstance().getBluetoothLeService();
            mService.disconnect();
            connect(mac);
        }
    }


    /**
     * Turns BluetoothLeService broadcasts into flag changes and handler messages.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case "com.nokelock..ACTION_GATT_CONNECTED":
                    // Connecting cancels the RECONECT loop and any other pending Bluetooth step.
                    // When a network order already exists, its status polling is kept instead.
                    if (!iscreateNOrder) {
                        handler.removeCallbacksAndMessages(null);
                    }
                    // A token is read only after services are discovered; CHECK_SERVICE reconnects
                    // if discovery has not finished within three seconds.
                    handler.sendEmptyMessageDelayed(CHECK_SERVICE, 3 * 1000);
                    // connected
                    isBConnected = true;
                    isSucess = true;
                    isfind = false;
                    token = null;
                    break;
                case "com.nokelock..ACTION_GATT_DISCONNECTED":
                    // Losing the link clears the token and doGetToken, so a later connection must
                    // read a fresh token before any frame is sent.
                    isBConnected = false;
                    isfind = false;
                    doGetToken = false;
                    token = null;
                    if (!isBConnected) {
                        handler.sendEmptyMessage(RECONECT);
                    }
                    break;
                case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                    isfind = true;
                    // The short delay runs GET_TOKEN after discovery, and that starts the
                    // CHECK_TOKEN rounds.
                    if (token == null) {
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                    }
                    break;
                case "com.nokelock..ACTION_BLE_REAL_DATA":
                    // Every data payload is decoded with the lock's key; see parseData.
                    if (intent.hasExtra("data")) {
                        //解析数据 只要蓝牙接受到数据
                        parseData(intent.getStringExtra("data"), key);
                    }
                    break;
            }
        }
    };

    // 蓝牙mac 地址
    private String mac = null;
    /**
     * Counts GET_MAC retries; it is reset to zero when they run out.
     */
    private int get_mac_times = 0;
    private int checkBluetoothNetPermision = 0;

    private boolean isHasBlueToothPermision = false;

    /**
     * Set and cleared only by the connected and disconnected broadcasts.
     */
    private boolean isBConnected = false;

    private boolean isUnlockSucess = false;
    private int unlockFailedTimes = 0;

    private boolean isfind = false;

    /**
     * Starts true and is cleared by the first failure dialog, so that dialog appears at most once.
     */
    private boolean isShownDialog = true;

    /**
     * The bound service is published through App, so every other method reads it from there and
     * must allow for null.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService mService = ((BluetoothLeService.LocalBinder) service).getService();
            // Only a service that initializes its Bluetooth is published.
            if (mService.initBluetooth()) {
                App.getInstance().setBluetoothLeService(mService);
                BluetoothAdapter mAdapter = mService.getmBluetoothAdapter();
                // A disabled adapter triggers the system enable prompt with request code 1, which
                // onActivityResult handles; an enabled one goes straight to the server permission
                // check.
                if (mAdapter != null && !mAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                } else {
                    if (mAdapter != null) {
                        handler.sendEmptyMessage(CHECK_BN_PERMISION);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later writes then see a null service and take their failure paths.
            App.getInstance().setBluetoothLeService(null);
        }
    };
    /**
     * Counts CHECK_LOCK polls, up to 14.
     */
    private int check_times = 0;
    /**
     * Null until a status reply reports the lock open; both polling cases treat null like false.
     */
    private Boolean isunlock = null;

    /**
     * Builds a 16-byte frame from three fixed bytes, six password bytes, the four token bytes and
     * three zero bytes. paswd must hold at least six bytes, and token must already be set by a
     * parsed reply.
     */
    private void unlock(byte[] paswd, byte[] key) {
        if (paswd != null && key != null) {
            BluetoothLeService mService = App.getInstance().getBluetoothLeService();
            if (mService != null) {
                sendDataBytes = new byte[]{(byte) 0x05, (byte) 0x01, 06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], 0, 0, 0};
                mService.writeCharacteristic(sendDataBytes, key);
            } else {
                unlockFaided(true);
            }
        }
    }


    /**
     * Asks the lock for its state with a 16-byte frame: four fixed bytes, the four token bytes and
     * eight zeros. The reply prefix decides the next step in parseData.
     */
    private void getLockState(byte[] key) {
        if (key != null) {
            BluetoothLeService cService = App.getInstance().getBluetoothLeService();
            if (cService != null) {
                sendDataBytes = new byte[]{(byte) 0x05, (byte) 0x0e, 01, 01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
                cService.writeCharacteristic(sendDataBytes, key);
            } else {
                if (isDelingUnlocking) {
                    unlockFaided(true);
                } else {
                    unlockFaided();
                }
            }
        } else {
            if (isDelingUnlocking) {
                unlockFaided(true);
            } else {
                unlockFaided();
            }
        }
    }

    /**
     * Same layout as the state frame with a different second byte. It is sent only with a token,
     * because every frame after the token exchange carries it.
     */
    private void reset(byte[] key) {
        if (token == null) {
            unlockFaided(true);
        } else {
            if (key != null) {
                sendDataBytes = new byte[]{(byte) 0x05, (byte) 0x0c, 01, 01, token[0], token[1], token[2], token[3], 0, 0, 0, 0, 0, 0, 0, 0};
                App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, key);
            }
        }
    }


    private void getWordState(byte[] key) {
    }

    /**
     * Starts the rotate animation on both wheel images; onDestroy clears them.
     */
    private void wheelRotation() {
        if (ivRightWheel != null && ivRightWheel != null) {
            ivLeftWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
            ivRightWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
        }
    }

    /**
     * Fixed 16-byte frame passed to writeCharacteristic by getToken.
     */
    byte[] gettoken = new byte[]{06, 01, 01, 01, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00};
    /**
     * Keeps the last frame written by unlock, getLockState or reset.
     */
    byte[] sendDataBytes = null;


    /**
     * Filled from the 0602 reply, reused across replies, and cleared on every connect and
     * disconnect.
     */
    private byte[] token = null;

    private String orderNumber = null;

    /**
     * Null until unlockSucess sets it to true.
     */
    private Boolean unlockstate = null;

    // 解析蓝牙数据
    private void parseData(String value, byte[] key) {
        // The hex payload must decode to at least 16 bytes. Only the first 16 are decrypted with
        // key, and the result is matched by its uppercase hex prefix.
        byte[] values = HexUtils.hexStringToBytes(value);
        byte[] x = new byte[16];
        System.arraycopy(values, 0, x, 0, 16);
        byte[] de = BluetoothLeService.Decrypt(x, key);
        String decting = HexUtils.bytesToHexString(de).toUpperCase();
        if (decting.startsWith("0602")) {
            if (de != null && de.length == 16) {
                if (token == null) {
                    token = new byte[4];
                }
                // Bytes 3 to 6 of this reply become the token. Reading the lock state comes next.
                if (de[0] == 0x06 && de[1] == 0x02) {//查看 de 数组的数据 是否对应
                    token[0] = de[3];
                    token[1] = de[4];
                    token[2] = de[5];
                    token[3] = de[6];
                    handler.sendEmptyMessage(B_LOCK_STATE);
                }
            }

        } else if (decting.startsWith("0202")) {
            if (!decting.startsWith("020201ff")) {
                decting.substring(6, 8);
            }
        } else if (decting.startsWith("0502")) {
            // The 05020101 form is sent back through RESET. Any other 0502 reply is taken as
            // unlocked: unless a network order exists, the order is cached and updated on the
            // server.
            if (decting.startsWith("05020101")) {
                handler.sendEmptyMessage(RESET);
            } else {
                isUnlockSucess = true;
                if (!iscreateNOrder) {
                    mACache.put(Config.p2_LogId, orderNumber);
                    mACache.put("denumber", bluetoothLockNumber);
                    mACache.put("KEY", key);
                    mACache.put("MAC", mac);
                    handler.sendEmptyMessage(UPDATE_B_ORDER);
                }
            }
        } else if (decting.startsWith("050F")) {
            // 050F0101 leads to order handling. With a committed order it goes to unlocking; with
            // none it creates one; with a network order it only logs. Any other 050F reply resets
            // the lock, unless a network order exists.
            if (decting.startsWith("050F0101")) {
                if (isCreateOrder && !iscreateNOrder && isDelingUnlocking) {
                    handler.sendEmptyMessage(START_TIME);
                } else if (!isCreateOrder && !iscreateNOrder) {
                    handler.sendEmptyMessage(CREATE_B_ORDER);
                    if (handler.hasMessages(CREATE_B_ORDER)) {

                    }
                } else {
                    if (iscreateNOrder) {
                        Log.d("mtag", logPath + "检测到网络开锁暂未成功");
                    }
                }

            } else {
                if (!iscreateNOrder) {
                    handler.sendEmptyMessage(RESET);
                }
            }

        } else if (decting.startsWith("050D")) {
            // 050D0101 drops the cached order id; any other 050D reply marks the reset as done and
            // retries the unlock.
            if (decting.startsWith("050D0101")) {
                handler.sendEmptyMessage(REMOVE_ORDER);
            } else {
                isResetSucess = true;
                handler.sendEmptyMessage(START_TIME);
            }
        } else if (decting.startsWith("0508")) {
            // Every 0508 reply except 05080101 reports the finished order to the server.
            if (!decting.startsWith("05080101")) {
                handler.sendEmptyMessage(B_LOCK_SUCESS);
            }
        } else if (decting.startsWith("0505")) {
            if (decting.startsWith("05050101")) {

            }
        } else if (decting.startsWith("CB0503")) {
            // Answers with a frame of the same layout as the unlock frame but a different second
            // byte. It needs paswd, token and a bound service.
            App.getInstance().getBluetoothLeService().writeCharacteristic(new byte[]{(byte) 0x05, (byte) 0x04, 06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], (byte) 0x00, (byte) 0x00, (byte) 0x00}, key);
        }
    }

    /**
     * Set when a Bluetooth order has been created and a reconnect started. Failure paths then end
     * the screen instead of switching to network unlocking.
     */
    private boolean isDelingUnlocking = false;
    /**
     * These message ids share the handler's switch with the constants above, so new ids must not
     * reuse their values or the countdown's 0 to 3.
     */
    private static final int CREATE_B_ORDER = 18;
    private static final int UPDATE_B_ORDER = 19;
    private static final int RESET = 20;

    private byte[] paswd = null;
    private byte[] key = null;
    private boolean isSucess = false;

}
