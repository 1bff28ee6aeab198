package com.obroro.piaoyang.support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obroro.piaoyang.controller.bluetooth.BluetoothLeService;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.lock.LockingActivity_;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.http.HttpRequestParams;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.MD5;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import standin.AppServer;
import standin.Bike;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the phone and its user: place the phone, log a user in, start screens.
 */
public final class AppRun {
    static {
        // the app reads the server's address when it first calls it: the server starts first
        Server.SERVER.base();
    }

    /** the place of the stand-in's first bikes (GPS) */
    public static final double LATITUDE = 22.5457, LONGITUDE = 114.0530;

    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ACache cache() {
        return ACache.get(app());
    }

    /** the user lets the app use what it asks for */
    public static void shadowPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void placePhone(double latitude, double longitude) {
        shadowPermissions();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Asks the server for a code and logs in with it, then keeps the login as the login screen
     * does. Returns the user id.
     */
    public static String logIn(String phone) {
        String time = String.valueOf(System.currentTimeMillis());
        call(Config.SEND_CODE, "p1_Phone", phone, "p2_Time", time,
                "p3_Sign", MD5.md5Php(phone + time.charAt(time.length() - 1) + time.charAt(time.length() - 3)));
        Map<?, ?> data = (Map<?, ?>) call(Config.LOGIN, "p1_Phone", phone, "p2_Code", Server.SERVER.smsCode(phone)).get("data");
        cache().put("user_phone", phone);
        cache().put("user_id", (String) data.get("R1_UserId"));
        cache().put("access_token", (String) data.get("R2_AccessToken"));
        cache().put("0", (String) data.get("R3_Certification"));
        cache().put("foregift", (String) data.get("R4_Foregift"));
        return (String) data.get("R1_UserId");
    }

    /**
     * A call made by the logged-in user straight to the server, signed as the app signs.
     */
    public static Map<?, ?> call(String path, Object... keysAndValues) {
        HttpRequestParams params = new HttpRequestParams();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        String token = cache().getAsString("access_token");
        if (token != null && cache().getAsString("user_id") != null) {
            params.put("p1_UserId", cache().getAsString("user_id"));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                signed.append(signed.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
            params.put("hmac", MD5.md5Php(signed + "&token=" + token).toUpperCase());
        }
        Map<String, String> strings = new java.util.TreeMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return JSON.parseObject(JSON.toJSONString(Server.SERVER.answer(path.toLowerCase(), strings)));
    }

    /**
     * Starts the home screen, lets the map load and the phone's location come twice.
     */
    public static MainActivity_ startHome() {
        MainActivity_ home = Robolectric.buildActivity(MainActivity_.class).setup().get();
        pass(Duration.ofSeconds(16));
        return home;
    }

    /**
     * Lets time pass on the phone while the server answers.
     */
    public static void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 500) {
            Server.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Server.settle();
    }

    /**
     * Starts the screen that the activity started last, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Server.settle();
        return controller.get();
    }

    public static View find(View root, Class<?> type) {
        if (type.isInstance(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A user with the deposit paid (the payment service told the server), the identity verified
     * and 20 yuan on the balance. Returns the user id.
     */
    public static String readyToRide(String phone) {
        String userId = logIn(phone);
        pay("199", 3);
        call(Config.ID_VERIFY, "p2_RealName", "张三", "p3_IdCard", "11010519491231002X");
        pay("20", 1);
        cache().put("0", "3");
        return userId;
    }

    /** an order that the payment service reports as paid */
    public static void pay(String amount, int payType) {
        Map<?, ?> order = (Map<?, ?>) call(Config.CREATE_ORDER, "p2_Amount", amount, "p3_PayType", payType, "p4_PayWay", "1").get("data");
        Server.SERVER.paid((String) order.get("R2_OrderNo"));
    }

    /**
     * Android binds the app's Bluetooth service when a screen asks for it.
     */
    public static BluetoothLeService bluetooth() {
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return service;
    }

    /**
     * Android runs the service that the screen started.
     */
    public static Service runService(Activity from, Class<? extends Service> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * The camera of the scanner sees a QR code of the text.
     */
    public static void showQrCode(MipcaCaptureActivity scanner, String text) throws Exception {
        java.lang.reflect.Field field = MipcaCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * From the map's scan button to the unlock screen, with a QR code of the bike.
     */
    public static LockingActivity_ scan(MainActivity_ home, String qr) throws Exception {
        home.findViewById(R.id.layout_views).performClick();
        home.findViewById(R.id.tv_scan_code).performClick();
        pass(Duration.ofMillis(500));
        MipcaCaptureActivity scanner = next(home, MipcaCaptureActivity.class);
        showQrCode(scanner, qr);
        return next(scanner, LockingActivity_.class);
    }

    public static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    public static void type(Activity screen, int id, String text) {
        ((android.widget.EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Opens the screen as its launcher would, and lets its first requests be answered.
     */
    public static <T extends Activity> T start(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        pass(Duration.ofMillis(500));
        return screen;
    }

    /**
     * A finger taps a row of a list.
     */
    public static void tapRow(android.support.v7.widget.RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A ride that the user makes on the bike, of the minutes, ended by closing the lock.
     */
    public static void ride(String bikeNo, int minutes) {
        call(Config.UNLOCKING, "p2_Url", "http://app.example/scan?&deviceid=" + bikeNo);
        Server.offset += minutes * 60_000L;
        Bike bike = server().bike(bikeNo);
        server().moveBike(bikeNo, bike.getLatitude() + 0.003, bike.getLongitude());
        server().closeLock(bikeNo);
    }

    /** the dialog on top that holds the view, as a finger finds it */
    public static android.app.Dialog dialogWith(int viewId) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no dialog shows " + viewId);
    }

    public static AppServer server() {
        return Server.SERVER;
    }

    /**
     * Each test is a new run of the app on a phone of its own, against a server that has seen
     * nothing: the process's static state starts afresh.
     */
    public static void newRun() {
        Server.restart();
        CamelBikeFragment.isRiding = false;
        com.obroro.piaoyang.host.LockRadio.Link.slowDiscoveries = 0;
        Config.payItems = null;
        try {
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
