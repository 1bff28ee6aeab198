package com.obroro.piaoyang;

import android.app.Application;
import android.os.Looper;

import com.obroro.piaoyang.common.BaseHandler;
import com.obroro.piaoyang.controller.bluetooth.BluetoothLeService;
import com.obroro.piaoyang.pref.ACache;
import com.tencent.bugly.Bugly;
import com.umeng.socialize.utils.ContextUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class App extends Application {
    private static App instance;
    private static final Executor backExecutor = Executors.newSingleThreadExecutor();

    private BaseHandler handler;
    private BluetoothLeService bluetoothLeService;

    public static App self() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Runs the disk work of the API cache off the main thread.
     */
    public static Executor getBackExecutor() {
        return backExecutor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new BaseHandler(Looper.getMainLooper(), BaseHandler.NULL);
        Bugly.init(this, getString(R.string.bugly_app_id), false);
        ContextUtil.setContext(this);
        // a new run of the app shows the start-up pictures once (MainActivity.initUI)
        ACache.get(this).put("showpic", "true");
    }

    /**
     * The main-thread handler for answers to requests made outside a screen.
     */
    public BaseHandler getHandler() {
        return handler;
    }

    /**
     * The bound lock service that the unlock, ride and close screens share.
     */
    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
