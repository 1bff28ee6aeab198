/*
 * Tests the settings screen, which shows the app version, dials the contact number and logs the
 * user out. Both the contact and the logout actions go through a confirmation dialog, which
 * confirm() accepts. The logout test follows settings opened from the centre and checks the result
 * in three places: the settings screen finishes, the login disappears from the cache and from the
 * server account, and the centre switches back to its logged-out view once settings' result is
 * handed to it.
 */
package com.obroro.piaoyang.controller.my;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.support.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        AppRun.newRun();
    }

    /**
     * Clicks the confirm button of the latest dialog, so it must be called right after the click
     * that opens that dialog.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirmd).performClick();
    }

    @Test
    public void settingsShowTheVersionAndDialTheContact() {
        SettingActiviy_ settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        assertEquals("PiaoYang 1.0", ((TextView) settings.findViewById(R.id.tv_app_ver)).getText().toString());
        settings.findViewById(R.id.layout_contact_us).performClick();
        confirm();
        // Confirming the contact dialog starts a dial intent carrying a tel: URI rather than
        // placing the call.
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void loggingOutClearsTheLoginAndTheCentreShowsIt() {
        AppRun.logIn("13600000011");
        MyCenterActivity_ centre = Robolectric.buildActivity(MyCenterActivity_.class).setup().get();
        AppRun.pass(Duration.ofMillis(500));
        // While logged in, the centre shows the masked phone number and hides the login button.
        assertEquals("136****0011", ((TextView) centre.findViewById(R.id.tv_nickname)).getText().toString());
        assertFalse(centre.findViewById(R.id.btn_login).isShown());

        centre.findViewById(R.id.iv_setting).performClick();
        // Peeked, not consumed, so the request can be passed back to the centre in receiveResult
        // below.
        Intent asked = shadowOf(centre).peekNextStartedActivity();
        SettingActiviy_ settings = AppRun.next(centre, SettingActiviy_.class);
        settings.findViewById(R.id.btn_logout).performClick();
        confirm();
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(settings.isFinishing());
        // The login is cleared from both the phone's cache and the server account's token.
        assertNull(AppRun.cache().getAsString("access_token"));
        assertNull(AppRun.cache().getAsString("user_id"));
        assertNull(AppRun.server().account("13600000011").getToken());

        // The centre only switches to its logged-out view after it receives settings' result.
        shadowOf(centre).receiveResult(asked, android.app.Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertTrue(centre.findViewById(R.id.btn_login).isShown());
        assertFalse(centre.findViewById(R.id.layout_nickname).isShown());
    }
}
