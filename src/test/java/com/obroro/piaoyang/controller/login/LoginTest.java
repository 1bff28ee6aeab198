/*
 * Checks the login screen from a fresh run. A well-formed new number gets a texted code and starts
 * the resend countdown, then logs in and fills the cache with the account's id, token and other
 * values. Invalid input is turned away by toasts in a fixed order, and a code request that fails
 * with the server cut off leaves the button usable.
 */
package com.obroro.piaoyang.controller.login;

import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.controller.my.SettingActiviy;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        AppRun.newRun();
    }


    @Test
    public void aNewPhoneLogsInWithTheTextedCode() {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        AppRun.type(login, R.id.et_phone, "13600000001");
        // A well-formed number alone enables the code button.
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
        login.findViewById(R.id.tv_verify).performClick();
        AppRun.pass(Duration.ofSeconds(2));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        TextView resend = login.findViewById(R.id.tv_verify);
        // The button then counts down, its text ending in the seconds until a resend, and it stays
        // disabled meanwhile.
        Server.await(() -> resend.getText().toString().endsWith("s后重发"));
        assertFalse(login.findViewById(R.id.tv_verify).isEnabled());

        // The typed code is the one the server generated for this number.
        AppRun.type(login, R.id.et_code, AppRun.server().smsCode("13600000001"));
        login.findViewById(R.id.layout_next).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertTrue(login.isFinishing());
        // The screen finishes with keyLogin set to "1" in its result.
        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra(SettingActiviy.keyLogin));
        assertEquals(AppRun.server().account("13600000001").userId, AppRun.cache().getAsString("user_id"));
        assertEquals(AppRun.server().account("13600000001").getToken(), AppRun.cache().getAsString("access_token"));
        assertEquals("1", AppRun.cache().getAsString("0"));
        assertEquals("199", AppRun.cache().getAsString("foregift"));
    }

    @Test
    public void refusesWhatItChecks() {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        AppRun.type(login, R.id.et_phone, "12345678901");
        // A badly formed number gets a toast as it is typed, and the code button stays disabled.
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.tv_verify).isEnabled());
        // The toasts trace the order of the checks. With no code, the code is asked for first even
        // though the number is bad. With a six-digit code, the short number is refused. With a
        // good number, the three-digit code is refused. 000000 passes both and fails only at the
        // server, leaving the screen open.
        login.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        AppRun.type(login, R.id.et_phone, "1360000");
        AppRun.type(login, R.id.et_code, "123456");
        login.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        AppRun.type(login, R.id.et_phone, "13600000002");
        AppRun.type(login, R.id.et_code, "123");
        login.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        AppRun.type(login, R.id.et_code, "000000");
        login.findViewById(R.id.layout_next).performClick();
        AppRun.pass(Duration.ofMillis(500));
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // a code that could not be sent can be asked for again
        Server.cut();
        login.findViewById(R.id.tv_verify).performClick();
        AppRun.pass(Duration.ofSeconds(1));
        Server.reconnect();
        // After a send that failed with the server cut off, the button is enabled again instead of
        // being left to count down.
        assertTrue(login.findViewById(R.id.tv_verify).isEnabled());
    }
}
