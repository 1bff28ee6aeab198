/*
 * Fragment base that sends toasts, dialogs and the HTTP UI delegate to its host, which it casts to
 * BaseFragmentActivity. It keeps its own ApiHelper and handler list, both tied to attach and
 * detach rather than to the host's lifecycle.
 */
package com.obroro.piaoyang.common;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.obroro.piaoyang.http.ApiHelper;
import com.obroro.piaoyang.http.HttpUIDelegate;
import com.obroro.piaoyang.model.BaseDTOModel;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    protected ArrayList<BaseHandler> mHandlers;
    public ApiHelper apiHelper;

    public BaseFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public BaseFragmentActivity getAppActivity() {
        // Throws ClassCastException if the host is not a BaseFragmentActivity; before attach or
        // after detach getActivity() returns null, so the toast and dialog methods below then
        // throw NullPointerException.
        return (BaseFragmentActivity) getActivity();
    }

    public void toast(@StringRes int resId) {
        getAppActivity().toast(resId);
    }

    public void toast(String msg) {
        getAppActivity().toast(msg);
    }

    public void toastApi(BaseDTOModel model) {
        getAppActivity().toastApi(model);
    }

    public void dialogMsg(@StringRes int resId) {
        getAppActivity().dialogMsg(resId);
    }

    public void dialogMsg(String msg) {
        getAppActivity().dialogMsg(msg);
    }

    public void dialogApi(BaseDTOModel model) {
        getAppActivity().dialogApi(model);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        return getAppActivity().getHttpUIDelegate();
    }

    @Override
      public void onAttach(Context context) {
        super.onAttach(context);
        // A new ApiHelper is built on every attach, using the context of that attach.
        createApiHelper(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Flags the handlers and cancels requests when the fragment leaves its host, so a reattach
        // begins with a new handler list.
        if (mHandlers != null) {
            for (BaseHandler handler : mHandlers) {
                handler.isDestroy = true;
            }
            mHandlers = null;
        }
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
    }

    protected void createApiHelper(Context ctx) {
        apiHelper = new ApiHelper(ctx);
    }

    public BaseHandler makeHandler(Handler.Callback callback) {
        BaseHandler rtn;
        if (mHandlers == null) mHandlers = new ArrayList<>();
        if (callback == BaseHandler.NULL) {
            if (!mHandlers.isEmpty() && mHandlers.get(0).callback == BaseHandler.NULL) {
                rtn = mHandlers.get(0);
            } else {
                // Uses the constructor without a looper, unlike the activity versions, which pass
                // the main looper for the shared NULL handler.
                mHandlers.add(0, rtn = new BaseHandler(callback));
            }
        } else {
            mHandlers.add(rtn = new BaseHandler(callback));
        }
        return rtn;
    }
}
