/*
 * Base Activity that keeps a tv_title view in step with the bar title and shows toasts through one
 * reused Toast. It turns API responses into toasts or dialogs. It also owns per-activity
 * resources: an ApiHelper made in onCreate, HTTP UI delegates made on first request, and a list of
 * BaseHandlers from makeHandler. onDestroy sets isDestroy on every listed handler, calls cancelAll
 * on the ApiHelper and hides the unlock delegate's dialog. Handlers made outside makeHandler are
 * not covered by that cleanup.
 */
package com.obroro.piaoyang.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.http.ApiHelper;
import com.obroro.piaoyang.http.DefaultHttpUIDelegate;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.http.UnlockHttpDelegate;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.util.Refer;

import java.util.ArrayList;

public class BaseActivity extends Activity {
    protected ArrayList<BaseHandler> mHandlers;
    public ApiHelper apiHelper;
    /**
     * A single holder for the Toast, passed to both HTTP delegates, so the activity and the
     * delegates see the same holder.
     */
    protected final Refer<Toast> toast = new Refer<>();
    protected HttpUIDelegate httpUIDelegate;
    protected TextView tv_title;

    /**
     * Made on the first getUnlockHttpDelegate call and reused after; handler and loadtext given to
     * later calls are ignored.
     */
    private UnlockHttpDelegate unlockHttpDelegate = null;


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after super.setContentView so the new layout is searched; stays null when the
        // layout has no tv_title, and then later title changes skip it.
        tv_title = findViewById_(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(getBarTitle());
        }
    }

    /**
     * titlebar显示
     */
    protected CharSequence getBarTitle() {
        // Subclasses override this to show text other than the activity title; setContentView and
        // onTitleChanged both read it.
        return getTitle();
    }

    protected void resetWindowsBackground() {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        tv_title = findViewById_(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setText(getBarTitle());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Passes getBarTitle() instead of the incoming title, so an overridden getBarTitle wins
        // over any setTitle call.
        super.onTitleChanged(getBarTitle(), color);
        if (tv_title != null) {
            tv_title.setText(getBarTitle());
        }
    }

    @Nullable
    public <T extends View> T findViewById_(@IdRes int resId) {
        // noinspection unchecked
        return (T) super.findViewById(resId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void toast(@StringRes int resId) {
        toast(getString(resId));
    }

    public void toast(String msg) {
        // The first call creates the Toast; later calls change the text of the same one and show
        // it again, so quick messages replace each other instead of queueing.
        if (toast.obj == null) {
            toast.obj = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.obj.show();
        } else {
            toast.obj.setText(msg);
            toast.obj.show();
        }
    }

    public void dialogMsg(@StringRes int resId) {
        dialogMsg(getString(resId));
    }


    public void dialogMsg(String msg) {
        new PromptDialog(this).setMessage(msg).show();
    }

    /**
     * Message order: the model's codeMsg, else raCodeMsg for its code, else nothing shown; a null
     * model shows error_service. Example: code "10010" with null codeMsg shows the stored entry,
     * while code "10000" with null codeMsg shows no dialog.
     */
    public void dialogApi(BaseDTOModel model) {
        String msg = null;
        if (model != null) {
            msg = model.codeMsg;
            if (msg == null) {
                msg = Config.raCodeMsg.get(model.code);
            }
        } else {
            msg = getString(R.string.error_service);
        }
        if (msg != null) dialogMsg(msg);
    }

    /**
     * Same choice of message as dialogApi, but shown through the shared toast.
     */
    public void toastApi(BaseDTOModel model) {
        String msg = null;
        if (model != null) {
            msg = model.codeMsg;
            if (msg == null) {
                msg = Config.raCodeMsg.get(model.code);
            }
        } else {
            msg = getString(R.string.error_service);
        }
        if (msg != null) toast(msg);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null)
            httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
        return httpUIDelegate;
    }



    public UnlockHttpDelegate getUnlockHttpDelegate(Handler handler, String loadtext) {
        if (unlockHttpDelegate == null)
            unlockHttpDelegate = new UnlockHttpDelegate(this, toast, handler, loadtext);
        return unlockHttpDelegate;
    }

    public void showSoftInput(View et) {
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // With no window token (view not yet attached) the keyboard is not shown, though focus was
        // still requested.
        if (imm != null && et.getWindowToken() != null)
            imm.showSoftInput(et, 0);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view;
        // Matched on the full support class name, so only layouts using that tag get the
        // app_style, yellow, blue and green spinner colors.
        if (name.equals("android.support.v4.widget.SwipeRefreshLayout")) {
            view = new SwipeRefreshLayout(context, attrs);
            ((SwipeRefreshLayout) view).setColorSchemeColors(getResources().getColor(R.color.app_style), Color.YELLOW, Color.BLUE, Color.GREEN);
        } else {
            view = super.onCreateView(name, context, attrs);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and createApiHelper; a subclass overrides
        // resetWindowsBackground to keep its own background.
        resetWindowsBackground();
        super.onCreate(savedInstanceState);
        createApiHelper();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlers != null) {
            for (BaseHandler handler : mHandlers) {
                // Flags each handler made by makeHandler, then drops the list; a makeHandler call
                // after this starts a fresh list.
                handler.isDestroy = true;
            }
            mHandlers = null;
        }
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
        if (unlockHttpDelegate != null)
            unlockHttpDelegate.hideDialog(null, "");
    }



    protected void createApiHelper() {
        apiHelper = new ApiHelper(this);
    }

    /**
     * A BaseHandler.NULL callback gets one shared handler kept at index 0, so a second request
     * returns the same instance. Every other callback gets a new handler appended on each call.
     * All are bound to the main looper.
     */
    public BaseHandler makeHandler(Handler.Callback callback) {
        BaseHandler rtn;
        if (mHandlers == null) mHandlers = new ArrayList<>();
        if (callback == BaseHandler.NULL) {
            if (!mHandlers.isEmpty() && mHandlers.get(0).callback == BaseHandler.NULL) {
                rtn = mHandlers.get(0);
            } else {
                mHandlers.add(0, rtn = new BaseHandler(Looper.getMainLooper(), callback));
            }
        } else {
            mHandlers.add(rtn = new BaseHandler(Looper.getMainLooper(), callback));
        }
        return rtn;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
