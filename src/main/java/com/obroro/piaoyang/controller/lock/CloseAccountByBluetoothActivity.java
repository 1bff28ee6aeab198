/*
 * Closes the current ride by checking the lock state over Bluetooth LE and then ending the order
 * on the server. onCreate turns on the adapter, binds BluetoothLeService and registers a GATT
 * broadcast receiver. onResume scans for the lock whose address came in the launch intent and
 * connects to it. After service discovery the handler writes a token request, and the encrypted
 * reply read in parseData yields a four-byte token that enables the close button. Pressing the
 * button writes a lock-state query carrying the token. A matching reply triggers closeAccount,
 * which calls finishOrder; other replies show a centred failure dialog.
 */
package com.obroro.piaoyang.controller.lock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.piaoyang.App;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.bluetooth.BluetoothLeService;
import com.obroro.piaoyang.controller.bluetooth.ParseLeAdvData;
import com.obroro.piaoyang.controller.bluetooth.SampleGattAttributes;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.BleDevice;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.HexUtils;
import com.obroro.piaoyang.util.NetUtil;
import com.obroro.piaoyang.util.SystemInfo;
import com.obroro.piaoyang.util.WindowInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_close_account_by_bluetooth)
public class CloseAccountByBluetoothActivity extends BaseBackActivity implements View.OnClickListener{

    private LinearLayout dialogLayout = null;
    private RelativeLayout relativeDialog = null;
    private TextView tvAmount = null;

    /**
     * Devices already seen in this activity's scans, so each one is handled once even though the
     * scan callback fires repeatedly. Nothing in this class clears the list.
     */
    private List<BluetoothDevice> bluetoothDeviceList =  new ArrayList<BluetoothDevice>();

    private BleDevice bleDevice = null;
    private BluetoothLeService bluetoothService = null;
    /**
     * True only when this activity did the binding itself; onDestroy unbinds only in that case.
     */
    boolean bindService = false;

    int screenHeight = 0;
    int screenWidth = 0;

    BluetoothAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        adapter = BluetoothAdapter.getDefaultAdapter();
        mACache = ACache.get(getApplicationContext());
        if (adapter == null) {
            throw new RuntimeException("bluetooth is not supported ");
        }

        if(!adapter.isEnabled()){

            // enable() only asks the platform to switch the radio on and returns at once.
            adapter.enable();

        }
        bluetoothService = App.getInstance().getBluetoothLeService();

        if(bluetoothService != null){

            // The bind goes through this activity in either case, so onDestroy unbinds it.
            bindService = bindService(new Intent(CloseAccountByBluetoothActivity.this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);

        }else{
            bindService = bindService(new Intent(CloseAccountByBluetoothActivity.this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        }

        // Stays registered until onDestroy; it is the only path by which lock replies reach
        // parseData and the handler.
        registerReceiver(broadcastReceiver , SampleGattAttributes.makeGattUpdateIntentFilter());

    }

    @Override
    public void onBackPressed() {

        // The first back press only hides the failure dialog; the activity closes with
        // RESULT_CANCELED only when the dialog is hidden.
        if (dialogLayout.getVisibility() == View.VISIBLE) {

            dialogLayout.setVisibility(View.GONE);

        } else {

            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();

        }
    }

    @Override
    protected void back() {

        setResult(Activity.RESULT_CANCELED);
        finish();

    }
    private Button buttonClose = null;
    private String orderNumber;
    private String bikeNumber;
    private byte[] key;
    private String mac;
    private String logPath =  "CloseAccountByBluetoothActivity    ";
    private String userId;
    @AfterViews
    void initUI() {

        dialogLayout = (LinearLayout) findViewById(R.id.dialog_close_account_failed);
        tvAmount = (TextView) findViewById(R.id.tv_close_account_amount);

        findViewById(R.id.tv_known).setOnClickListener(this);

        buttonClose = (Button) findViewById(R.id.bt_close_account);
        relativeDialog = (RelativeLayout) findViewById(R.id.relativeLayout_dialog);

        WindowInfo windowInfo = SystemInfo.getInstance(getApplicationContext()).getWindowInfo();

        screenHeight = windowInfo.getHeight();
        screenWidth = windowInfo.getWidth();

        buttonClose.setOnClickListener(this);
        // Stays disabled until parseData stores a token, because the check that follows a press
        // needs that token.
        buttonClose.setEnabled(false);

        Intent intent = getIntent();

        // All six extras must be present; if any is missing the activity throws, so callers must
        // always supply every one.
        if(intent.hasExtra(CamelBikeFragment.intentOrderNumber) && intent.hasExtra(CamelBikeFragment.intentMac) && intent.hasExtra(CamelBikeFragment.intentBikeNumber) && intent.hasExtra(CamelBikeFragment.intentKey) && intent.hasExtra(CamelBikeFragment.intentAmount) && intent.hasExtra(CamelBikeFragment.intentUerId)){

            tvAmount.setText(intent.getStringExtra(CamelBikeFragment.intentAmount));

            orderNumber = intent.getStringExtra(CamelBikeFragment.intentOrderNumber);
            mac = intent.getStringExtra(CamelBikeFragment.intentMac);
            bikeNumber = intent.getStringExtra(CamelBikeFragment.intentBikeNumber);
            // This key decrypts incoming replies in parseData and is passed with every
            // characteristic write.
            key = intent.getByteArrayExtra(CamelBikeFragment.intentKey);
            userId=intent.getStringExtra(CamelBikeFragment.intentUerId);

        }else{
            throw  new RuntimeException(logPath+"intent param is null ");
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()){

            case R.id.bt_close_account:
                // The button is disabled right away so it cannot be pressed again before a reply
                // comes back. A failed-close reply or a failed request turns it back on.
                handler.sendEmptyMessage(CHECK_LOCK);
                v.setEnabled(false);

                break;

            case R.id.tv_known:
                dialogLayout.setVisibility(View.GONE);

                break;

        }

    }


    BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // BluetoothDevice equality compares addresses, so repeated advertisements from the
            // same lock are ignored after the first.
            if(!bluetoothDeviceList.contains(device)){

                bluetoothDeviceList.add(device);

                if(device.getAddress().equals(mac)){

                    bleDevice = new BleDevice(device , scanRecord , rssi);

                    if(!parseAdvData(bleDevice.getRiss(), bleDevice.getScanBytes())){

                    }

                    // If the service is not yet bound, no connection is made here;
                    // onServiceConnected connects to mac instead, as long as no token has been
                    // received.
                    if(bluetoothService != null){

                        bluetoothService.connect(bleDevice.getDevice().getAddress());

                    }
                }
            }
        }
    };
    private String TAG = "mTag";

    private boolean parseAdvData(int rssi , byte[] scanRecord){

        boolean rev = false;

        // Advertisements weaker than -75 dBm are rejected, so -80 gives false and -70 goes on to
        // check the data.
        if(rssi >= -75 ){
            // 0xFF: manufacturer specific data
            byte[] advData = ParseLeAdvData.adv_report_parse((short) 0xFF ,  scanRecord);

            // Returns true only when the manufacturer data has at least two bytes and they are
            // 0x01 then 0x02.
            if(advData != null && advData.length >= 2  ){

                if(advData[0] == 0x01 && advData[1] == 0x02){
                    rev = true;
                }
            }
        }

        return rev;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(adapter != null){
            // Scanning runs only while the activity is in the foreground; onResume starts it
            // again.
            adapter.stopLeScan(scanCallBack);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no ride in progress there is nothing to close, so the activity finishes at once.
        if (!CamelBikeFragment.isRiding) {
            finish();
        } else {
            if (adapter != null) {

                // The scan filters on this service UUID, so only devices advertising it reach
                // scanCallBack.
                UUID[] serviceUUID = {SampleGattAttributes.bltServerUUID};
                adapter.startLeScan(serviceUUID, scanCallBack);
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // An instance that already exists is reused as is; only a newly obtained service is
            // initialised and stored in App for later screens.
            if(bluetoothService == null ) {

                bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();

                if(bluetoothService.initBluetooth()){

                    App.getInstance().setBluetoothLeService(bluetoothService);
                    BluetoothAdapter bluetoothAdapter = bluetoothService.getmBluetoothAdapter();

                    if(bluetoothAdapter != null){

                        if(!bluetoothAdapter.isEnabled()){

                            bluetoothAdapter.enable();

                        }
                    }
                }
            }

            // The connection is made only while there is no token, so rebinding after a token
            // arrives does not reconnect.
            if(token == null){
                bluetoothService.connect(mac);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Clearing the shared instance makes the next screen bind a fresh service.
            App.getInstance().setBluetoothLeService(null);
        }
    };



    private void parseData(String dataStr , byte[] key){

        // Only the first 16 bytes, one block of 32 hex characters, are decrypted with key. A
        // shorter payload makes the copy throw.
        byte[] data = HexUtils.hexStringToBytes(dataStr);
        byte[] txCode = new byte[16];
        System.arraycopy(data, 0, txCode, 0, 16);

        byte[] txKey = BluetoothLeService.Decrypt(txCode, key);

        dataStr = HexUtils.bytesToHexString(txKey);

        if(dataStr != null){

            // The hex text is upper-cased so that the prefix tests below match whatever case
            // bytesToHexString returns.
            dataStr =dataStr.toUpperCase();

            if(dataStr.startsWith("0602")){/*获取到蓝牙开锁token*/

                if(txKey != null && txKey.length == 16){

                    // The token is bytes 3 to 6 of the decrypted block, and byte 2 is skipped. For
                    // example, a block starting 06 02 xx A1 B2 C3 D4 stores {A1, B2, C3, D4}. A
                    // later reply overwrites it.
                    if(txKey[0] == 0x06 && txKey[1] == 0x02){

                        token = new byte[4];
                        token[0] = txKey[3];
                        token[1] = txKey[4];
                        token[2] = txKey[5];
                        token[3] = txKey[6];

                        if(!buttonClose.isEnabled()){
                            buttonClose.setEnabled(true);
                        }

                    }

                }

            }else if(dataStr.startsWith("050F")){

                // Only the exact prefix 050F0101 counts as success; any other 050F reply is
                // handled as a failed close.
                if(dataStr.startsWith("050F0101")){/*关锁*/

                   handler.sendEmptyMessage(CLOSE_ACCOUNT);

                }else{/*关锁失败*/

                    // This runs only while the button is disabled, that is, after a press, so each
                    // attempt shows the dialog at most once and turns the button back on for a
                    // retry.
                    if(!buttonClose.isEnabled()){
                        buttonClose.setEnabled(true);

                        if(dialogLayout.getVisibility() != View.VISIBLE){

                            // The params are built once and cached in param. They centre the
                            // dialog: on a 1920 by 1080 screen, an 800 by 600 dialog gets a top
                            // margin of 960 - 300 = 660 and a left margin of 540 - 400 = 140.
                            if(param == null){
                                int h = (int) getResources().getDimension(R.dimen.close_count_failed_dialog_height);
                                int w = (int) getResources().getDimension(R.dimen.close_count_failed_dialog_width);

                                param = new  LinearLayout.LayoutParams(w, h);
                                int t = screenHeight / 2 - h/2;
                                int l = screenWidth/2 - w/2;

                                param.topMargin = t;
                                param.leftMargin = l;

                                relativeDialog.setLayoutParams(param);
                            }

                            dialogLayout.setVisibility(View.VISIBLE);

                        }
                    }

                }

            }

        }

    }

    LinearLayout.LayoutParams  param = null;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {

                case "com.nokelock..ACTION_BLE_REAL_DATA":
                    if (intent.hasExtra("data")) {

                        String data = intent.getStringExtra("data");
                        parseData(data, key);

                    }
                    break;

            case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":/*服务搜索完成*/

                // The token request is written 500 ms after service discovery rather than at once.
                handler.sendEmptyMessageDelayed(SEND_CHECK_LOCK, 500);


                break;
            case "com.nokelock..ACTION_GATT_CONNECTED":

                // Connect and disconnect events lead to no action in this activity.
                break;
            case "com.nokelock..ACTION_GATT_DISCONNECTED":/*连接断开*/

                break;
            }
        }
    };

    private static final int CLOSE_ACCOUNT = 0x13;
    private static final int CHECK_LOCK = 0x0e;/*检查锁状态*/
    private static final int SEND_CHECK_LOCK = 0x0c;

    /**
     * Token request frame; it is written with key through the service's writeCharacteristic.
     */
    private byte[] gettoken = new byte[]{
            0x06, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };


    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case CLOSE_ACCOUNT:
                    closeAccount();
                    break;
                case SEND_CHECK_LOCK:

                    App.getInstance().getBluetoothLeService().writeCharacteristic(gettoken,key );

                    break;

                case CHECK_LOCK:

                    if(token == null){
                        throw  new RuntimeException("token == null cant check lock status ");
                    }

                    // Lock-state query frame; the four token bytes go at positions 4 to 7 and the
                    // rest is padded to 16 bytes.
                    byte[] checklock = new byte[]{
                            0x05, 0x0e, 0x01 , 0x01 , token[0] , token[1] , token[2] , token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                    };

                    bluetoothService.writeCharacteristic(checklock, key);

                    break;

            }
        }
    };

    private byte[] token = null;
    private ACache mACache;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(broadcastReceiver != null){
            unregisterReceiver(broadcastReceiver);
        }

        if(connection != null && bindService){

            unbindService(connection);

        }
        // Dropping pending messages, including a delayed SEND_CHECK_LOCK, stops the handler from
        // writing to the lock after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    private void closeAccount() {
        // A close needs a cached access token and a ride still marked as active; otherwise the
        // activity finishes without calling the server.
        if (mACache.getAsString("access_token")==null){
            toast(R.string.not_login);
            startActivity(new Intent(this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }else if (!CamelBikeFragment.isRiding) {
            toast(R.string.not_riding);
            finish();
            return;
        }
        HttpUIDelegate delegate = getHttpUIDelegate();
        if(delegate != null){
            apiHelper.finishOrder(userId, orderNumber, bikeNumber, delegate, "结束订单中", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    delegate.end(response);
                    // The ride counts as closed only when the response succeeds and data.code is
                    // "10000". Then the cached lock data is removed, riding_status is set to "2",
                    // Bluetooth is closed and RESULT_OK is returned.
                    if(response.isSuccessful()){

                        if(data == null){
                            Log.e(TAG, logPath+"结束订单回调 data=null");

                        }else{
                            if ("10000".equals(data.code)) {
                                mACache.remove(Config.p2_LogId);
                                mACache.remove("denumber");
                                mACache.remove("KEY");
                                mACache.remove("MAC");
                                mACache.put("riding_status", "2");
                                LockingActivity.closeBluetooth();
                                setResult(RESULT_OK);
                                finish();
                            }else{
                                toast(data.codeMsg);
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        }
                    }else{
                        // A failed request tells a missing network apart from a server error and
                        // turns the close button back on so the user can retry.
                        if(!NetUtil.isNetConnected(getApplicationContext())){

                            toast(R.string.error_not_network);
                        }else{

                            toast(R.string.error_service);

                        }
                        if(!buttonClose.isEnabled()){
                            buttonClose.setEnabled(true);
                        }
                    }
                }
            });
        }
    }


}
