/*
 * Drives the whole app under Robolectric with native graphics, on a 360×640 dp xhdpi screen. It
 * starts from a simulated GPS fix and logs in a phone number with the SMS code the server
 * recorded. It then opens the home screen and lets simulated time pass so location and server work
 * finish. It saves screenshots, then prints the visible texts and the map's markers. The Server
 * helper's settle and await are called between steps so replies are handled before the next
 * action.
 */
package com.obroro.piaoyang;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.main.MainActivity_;
import com.obroro.piaoyang.support.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app (README): the stand-in server on this machine, the phone at a place in Shenzhen,
 * a new user logged in with the code the server texted, then the home screen; prints what the
 * screen shows and writes it to target/start.png. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        // Prints the base URL so the output shows which server address the app was pointed at.
        System.out.println("server: " + Server.SERVER.base());
        Context app = RuntimeEnvironment.getApplication();
        // Grants location, camera, phone-state and storage permissions up front, so the app's
        // runtime checks pass without dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Latitude and longitude can be overridden with -Dlatitude and -Dlongitude system
        // properties.
        here.setLatitude(Double.parseDouble(System.getProperty("latitude", "22.5457")));
        here.setLongitude(Double.parseDouble(System.getProperty("longitude", "114.0530")));
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // Feeds the fix to the shadow LocationManager as the latest GPS location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // The phone number can be set with -Dphone; a different number gives a new user.
        String phone = System.getProperty("phone", "13912345678");
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        // Asks for a code; the wait below polls until the server has recorded one for this number.
        login.findViewById(R.id.tv_verify).performClick();
        Server.await(() -> Server.SERVER.smsCode(phone) != null);
        ((EditText) login.findViewById(R.id.et_code)).setText(Server.SERVER.smsCode(phone));
        login.findViewById(R.id.layout_next).performClick();
        // The login screen finishing is taken as the sign that login succeeded.
        Server.await(login::isFinishing);

        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // the location client's second fix comes 15 s after the first
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 500 ms make 20 s of simulated time, enough to pass the 15 s gap
            // noted above.
            Server.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Server.settle();
        // Relative to the working directory, so the file lands in that directory's target folder,
        // which must already exist.
        File pictures = new File("target/start.png");
        write(main, pictures);
        System.out.println("---- screenshot: " + pictures.getAbsolutePath());
        // a tap on the start-up pictures closes them and shows the map
        if (main.findViewById(R.id.layout_views).isShown()) {
            main.findViewById(R.id.layout_views).performClick();
            Server.settle();
        }
        System.out.println("---- the screen's texts");
        printTexts(main.getWindow().getDecorView());
        System.out.println("---- the markers on the map");
        // Relies on a shown MapView being present; findMap returns null otherwise.
        for (Marker marker : findMap(main.getWindow().getDecorView()).getMap().getMapScreenMarkers()) {
            System.out.println(marker.getTitle() + " " + marker.getSnippet() + " at " + marker.getPosition());
        }
        File map = new File("target/start-map.png");
        write(main, map);
        System.out.println("---- screenshot of the map: " + map.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible and gone subtrees are skipped whole, so hidden texts are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Walks depth first in child order, printing each non-empty text once.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static MapView findMap(View view) {
        // isShown also requires every ancestor to be visible, so a map inside a hidden container
        // is passed over.
        if (view instanceof MapView && view.isShown()) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView map = findMap(((ViewGroup) view).getChildAt(i));
                if (map != null) {
                    return map;
                }
            }
        }
        return null;
    }

    private static void write(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
