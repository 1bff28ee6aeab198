/*
 * Tests ApiHelper against the local test server that Server runs, under Robolectric. Each test
 * begins a fresh run with AppRun.newRun, which restarts that server and resets static state. It
 * then builds an ApiHelper and a DefaultHttpUIDelegate on the application. Each request is given
 * an Answer callback, and Server.await runs the main looper until that callback has stored a
 * response, since answers come back from network threads. One test checks the reply when no
 * network is active. The other logs in, spoils the token, and checks that the login is cleared and
 * LoginActivity_ is started.
 */
package com.obroro.piaoyang.http;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.my.AboutCamelActivity_;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.LoginModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.support.AppRun;
import com.obroro.piaoyang.support.Server;
import com.obroro.piaoyang.util.MD5;
import com.obroro.piaoyang.util.Refer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
    private Application app;
    private ApiHelper api;
    private DefaultHttpUIDelegate delegate;

    @Before
    public void setUp() {
        // This must run first: it starts a server that has seen nothing and clears statics such as
        // EventBus's default instance, so nothing from an earlier test reaches this one.
        AppRun.newRun();
        app = RuntimeEnvironment.getApplication();
        api = new ApiHelper(app);
        delegate = new DefaultHttpUIDelegate(app, new Refer<>());
    }

    /**
     * A non-null response is the sign that a request has finished. The data stays null when the
     * answer is HttpResponse.NULL, as the first test asserts.
     */
    static class Answer<T> extends ApiCallback<T> {
        HttpResponse response;
        T data;

        @Override
        public void onApiCallback(HttpResponse response, T data, boolean isDestroy) {
            this.response = response;
            this.data = data;
        }
    }

    /** logs the phone in as LoginActivity does, with the code that the server texted */
    private LoginModel.Data logIn(String phone) {
        String time = String.valueOf(System.currentTimeMillis());
        Answer<BaseDTOModel> sent = new Answer<>();
        // The sign is md5Php over the phone, then the last digit of the time, then the third digit
        // from the end. For a time ending in 5678, phone 13800000002 is signed as "13800000002" +
        // "8" + "6".
        api.sendCode(phone, time, MD5.md5Php(phone + time.charAt(time.length() - 1) + time.charAt(time.length() - 3)), delegate, "", sent);
        Server.await(() -> sent.response != null);
        assertEquals("10000", sent.data.code);
        Answer<LoginModel> login = new Answer<>();
        // The code comes from the server's own record of what it sent to this phone.
        api.Login(phone, Server.SERVER.smsCode(phone), "1.0", "test", 0, "35", delegate, "", login);
        Server.await(() -> login.response != null);
        assertEquals("10000", login.data.code);
        // The id and token are kept under the keys that AppRun.call also reads, and that the
        // second test later expects to be cleared.
        ACache.get(app).put("user_id", login.data.getData().getR1_UserId());
        ACache.get(app).put("access_token", login.data.getData().getR2_AccessToken());
        return login.data.getData();
    }

    @Test
    public void answersNoNetworkWithoutSending() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request is expected not to reach the server: the callback
        // gets HttpResponse.NULL with no data, and a toast says the network is not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        Answer<UserStatusModel> status = new Answer<>();
        api.getUserStatus("1", delegate, "", status);
        Server.await(() -> status.response != null);
        assertSame(HttpResponse.NULL, status.response);
        assertNull(status.data);
        assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionClearsTheLoginAndAsksForIt() {
        LoginModel.Data user = logIn("13800000002");
        // Replacing the token with one the server never issued makes the next request fail as an
        // expired session.
        ACache.get(app).put("access_token", "stale");
        // The request goes through a real screen's ApiHelper and delegate, so that
        // shadowOf(screen) can report the activity started in answer to the failure.
        AboutCamelActivity_ screen = Robolectric.buildActivity(AboutCamelActivity_.class).setup().get();
        Answer<UserStatusModel> status = new Answer<>();
        screen.apiHelper.getUserStatus(user.getR1_UserId(), screen.getHttpUIDelegate(), "", status);
        Server.await(() -> status.response != null);
        // Besides the 10001 code, both cached login keys must be gone and the login screen must be
        // the next activity.
        assertEquals("10001", status.data.code);
        assertNull(ACache.get(app).getAsString("user_id"));
        assertNull(ACache.get(app).getAsString("access_token"));
        assertEquals(LoginActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
