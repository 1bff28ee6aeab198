/*
 * Shows the user's deposit and one action button whose label and action come from three flags
 * (canPay, canRefund, canCancel). The flags are derived from the server's user status in
 * getUserStatus, and setDeposit and enableButton then render the result. A click checks login
 * first and then cancels a pending refund, offers payment through DepositActivity_, or checks
 * riding status on the server before confirming a refund that leads to RefundActivity_.
 * onActivityResult updates the flags from those child screens. Once any deposit action has started
 * (isSetResult), leaving the screen returns a "foregift" extra to the caller: the cached deposit
 * while it is refundable or cancellable, otherwise "0.00". A LOG_OUT event clears credentials and
 * flags.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.controller.my.DepositActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.RidingModel;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_deposit_detail)
public class DepositDetailActivity extends BaseBackActivity {

    /**
     * The single action button; enableButton null-checks it because it is looked up only in
     * initUI.
     */
    private Button button = null;

    private ACache acache = null;

    /**
     * deposit is the cached "foregift" value, not a server value. status holds the last server
     * status and starts null, so the first successful response always writes it to the cache.
     */
    private String deposit = null;
    private String status = null;

    /**
     * A non-null token and userId gate every server request in this class; without them the
     * request methods silently do nothing.
     */
    private String token = null;
    private String userId = null;
    private String balance = null;

    private String refundType = null;

    private TextView depositValue = null;

    /**
     * payDialog is built once and reused, while refundDialog is rebuilt on every refund attempt.
     */
    private MyCustomDialog refundDialog = null;
    private MyCustomDialog payDialog = null;


    /**
     * Status is fetched only when an access token is cached. The label first shows "0" and is
     * replaced with the cached deposit once a status response is handled.
     */
    @AfterViews
    void initUI() {
        acache = ACache.get(this);
        token = acache.getAsString("access_token");
        if (token != null) {
            deposit = acache.getAsString("foregift");
            userId = acache.getAsString("user_id");
            getUserStatus();
        }
        depositValue = (TextView) findViewById(R.id.deposit_text);
        button = (Button) findViewById(R.id.bt_pay_d);
        setDeposit("0");
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);

        initClick();
    }

    /**
     * Parallel arrays: view id[i] gets tag[i] in initClick, and onClick identifies the view by
     * that tag. Currently there is one entry, the detail link.
     */
    int[] id = new int[]{R.id.tv_detail};
    String[] tag = new String[]{"detail"};

    /**
     * The detail view routes through the activity's own onClick, while the action button has a
     * separate listener that calls onButtonClick.
     */
    private void initClick() {
        for (int i = 0; i < id.length; i++) {
            View view = findViewById(id[i]);
            view.setOnClickListener(this);
            view.setTag(tag[i]);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Views without a tag are ignored after the base handling. The detail link requires login
        // and otherwise redirects to the login screen.
        String t = (String) v.getTag();
        if (!TextUtils.isEmpty(t)) {
            if (t.equals(tag[0])) {
                if (!checkLogin()) {
                    goToLogin();
                } else {
                    onDetailClick();
                }
            }
        }

    }

    /**
     * The result is set before finish so the caller receives it.
     */
    @Override
    protected void back() {
        super.back();
        if (isSetResult) {
            setResult();
        }
        finish();
    }

    /**
     * A deposit that can still be refunded or whose refund can be cancelled is reported as the
     * cached amount, for example "99" when status is "3". Every other state reports "0.00".
     */
    void setResult() {
        if (canCancel || canRefund) {
            setResult(RESULT_OK, new Intent().putExtra("foregift", deposit));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("foregift", "0.00"));
        }
    }

    /**
     * setResult must run before super.onBackPressed, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (isSetResult) {
            setResult();
        }
        super.onBackPressed();
    }

    /**
     * Request codes 0, 1 and requestLogin (3) must stay distinct because onActivityResult tells
     * the child screens apart only by these numbers.
     */
    private int INTENT_GO_TO_REFUND_FINISH = 0;
    private int INTENT_GO_TO_DEPOSIT = 1;
    private String TAG = "mTag DepositActivity ";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from RefundActivity_ puts the screen back into the refundable state.
        // A return from DepositActivity_ re-queries the server, and a return from login reloads
        // the cached credentials before querying.
        if (requestCode == INTENT_GO_TO_REFUND_FINISH && resultCode == RESULT_OK) {
            canRefund = true;
            canCancel = false;
            canPay = false;
            enableButton();
        } else if (requestCode == INTENT_GO_TO_DEPOSIT && resultCode == RESULT_OK) {
            getUserStatus();
        } else if (requestCode == requestLogin && resultCode == RESULT_OK) {
            token = acache.getAsString("access_token");
            deposit = acache.getAsString("foregift");
            userId = acache.getAsString("user_id");
            getUserStatus();
        }
    }

    /**
     * Dismissing the dialogs here keeps them from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDialog();
    }

    private void clearDialog() {
        if (refundDialog != null) {
            refundDialog.dismiss();
            refundDialog = null;
        }
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }

    }


    /**
     * Every branch in this class that assigns the flags leaves at most one of them true.
     * enableButton and onButtonClick still test them in a fixed order.
     */
    boolean canRefund = false;
    boolean canPay = false;
    boolean canCancel = false;
    String cant = "不能进行押金操作";

    private void onDetailClick() {
        startActivity(new Intent(this, WalletDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Set by refund, payDeposit and cancelRefund; only after that do back and onBackPressed return
     * a result.
     */
    boolean isSetResult = false;

    /**
     * The order of checks matters: login first, then cancel, then pay. The local riding flag
     * blocks only the refund path, and the server riding check comes last.
     */
    private void onButtonClick() {
        if (!checkLogin()) {
            goToLogin();
        } else if (canCancel) {//申请取消退款
            cancelRefund();
        } else if (canPay) {//跳转充值
            if (payDialog == null) {
                // Each "*" in the notice is replaced with the cached foregift. Because the dialog
                // is built only once, later changes to the amount do not reach its text.
                String notice = getString(R.string.pay_notice);
                notice = notice.replace("*", acache.getAsString("foregift"));
                payDialog = new MyCustomDialog(DepositDetailActivity.this, new String[]{"", getString(R.string.tv_pay_deposit)}, getString(R.string.warning), notice, new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        // The clicked view's tag is cast to int; index 1 matches the second label,
                        // tv_pay_deposit, and starts the payment.
                        int index = (int) view.getTag();
                        if (1 == index) {
                            payDeposit();
                        }
                    }
                });
                payDialog.setCanDismiss(true);
            }
            payDialog.show();
        } else if (CamelBikeFragment.isRiding) {
            toast(R.string.cant_refound_during_riding);
        } else if (canRefund) {//从后台查询是否在骑行中
            // The riding state is confirmed with the server before a refund. R5_Status 0 opens the
            // refund dialog, 1 shows a toast, and any other value does nothing. canRefund is
            // checked again because the flags can change while the request is in flight.
            checkRidingStatus(new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if (data.getData().getR5_Status() == 0) {
                            if (canRefund) {
                                // Any previous refund dialog is dismissed before a new one is
                                // created, so dialogs never stack.
                                if (refundDialog != null) {
                                    refundDialog.dismiss();
                                    refundDialog = null;
                                }
                                refundDialog = new MyCustomDialog(DepositDetailActivity.this, new String[]{DepositDetailActivity.this.getString(R.string.cancel),
                                        DepositDetailActivity.this.getString(R.string.tv_refound_deposite)}, getString(R.string.warning), getString(R.string.refund_dialog_text), new MyCustomDialog.OnCustomDialogListener() {
                                    @Override
                                    public void back(View view) {
                                        switch (view.getId()) {
                                            // Only the confirm button triggers the refund; every
                                            // other button just closes the dialog.
                                            case R.id.btn_confirmd:
                                                refund();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                refundDialog.show();
                            }
                        } else if (data.getData().getR5_Status() == 1) {
                            toast(R.string.cant_refound_during_riding);
                        }
                    }
                }
            });
        }
    }

    /**
     * isSetResult is set before the request, so even a failed refund makes leaving the screen
     * return a result.
     */
    private void refund() {
        if (token != null && userId != null) {
            isSetResult = true;
            apiHelper.refund(userId, getHttpUIDelegate(), getString(R.string.refounding),
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful() && data != null) {
                                if ("10000".equals(data.code)) {
                                    // On success the cached status under key "0" becomes "1" (no
                                    // deposit) and the refund type 3, so the next status read
                                    // starts from these values.
                                    acache.put("0", "1");
                                    acache.put("refund_type", String.valueOf(3));
                                    finishRefund();
                                } else {
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * After a refund request the button switches to cancelling the refund. If RefundActivity_
     * returns RESULT_OK, onActivityResult switches it back to refund.
     */
    private void finishRefund() {
        canRefund = false;
        canPay = false;
        canCancel = true;
        enableButton();
        startActivityForResult(new Intent(DepositDetailActivity.this, RefundActivity_.class), INTENT_GO_TO_REFUND_FINISH);
    }

    /**
     * When not logged in, the request is never made and the delegate is never called, so the click
     * has no visible effect.
     */
    private void checkRidingStatus(ApiCallback<RidingModel> delegate) {
        if (token != null && userId != null) {
            apiHelper.getRiding(userId, getHttpUIDelegate(), getString(R.string.checking_riding), delegate);
        }
    }

    /**
     * The deposit screen's RESULT_OK leads to a fresh status query in onActivityResult.
     */
    private void payDeposit() {
        isSetResult = true;
        startActivityForResult(new Intent(DepositDetailActivity.this, DepositActivity_.class), INTENT_GO_TO_DEPOSIT);
    }

    private void cancelRefund() {
        // The flag is set before the login check, so even a skipped request makes back return a
        // result.
        isSetResult = true;
        if (token != null && userId != null) {
            apiHelper.cancelRefund(userId, getHttpUIDelegate(), getString(R.string.requesting_cancel),
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful() && data != null) {
                                if ("10000".equals(data.code)) {
                                    toast(R.string.canceled_refund);
                                    haveCanceled();
                                    enableButton();
                                } else {
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * A cancelled refund returns the screen to the refundable state, the same as a finished
     * RefundActivity_.
     */
    private void haveCanceled() {
        canRefund = true;
        canCancel = false;
        canPay = false;
    }

    /**
     * Status "2" disables every action, and "3" allows a refund. For "1" the refund type decides:
     * "3" or "1" allows payment, and "2" allows cancelling. A null refund type or an unknown
     * status leaves the flags unchanged. For example, status "1" with type "2" makes the button
     * show the cancel-refund label, and leaving then returns the cached deposit.
     */
    void getUserStatus() {
        if (token != null && userId != null) {
            apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.query_balance),
                    new ApiCallback<UserStatusModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful() && data != null) {
                                if ("10000".equals(data.code)) {
                                    if (data.getData() != null) {
                                        String userstatus = data.getData().getR1_Status();
                                        //更新status
                                        if (!userstatus.equals(status)) {
                                            acache.put("0", userstatus);
                                            status = userstatus;
                                        }
                                        balance = data.getData().getR3_Balance();
                                        switch (status) {
                                            case "2":
                                                //不能申请退款
                                                canPay = false;
                                                canRefund = false;
                                                canCancel = false;
                                                cant = getString(R.string.no_veriyfy);
                                                break;
                                            case "3":
                                                //可以申请退款
                                                canPay = false;
                                                canRefund = true;
                                                canCancel = false;
                                                break;
                                            case "1":
                                                refundType = data.getData().getR2_RefundType();
                                                if (refundType == null) {
                                                    break;
                                                }
                                                //存起来
                                                acache.put("refund_type", refundType);
                                                switch (refundType) {
                                                    case "3":
                                                        //可以缴纳押金
                                                        canPay = true;
                                                        canCancel = false;
                                                        canRefund = false;
                                                        break;
                                                    case "1":
                                                        //可以缴纳押金
                                                        canRefund = false;
                                                        canPay = true;
                                                        canCancel = false;
                                                        cant = getString(R.string.no_deposit);
                                                        break;
                                                    case "2":
                                                        //可以取消退款
                                                        canPay = false;
                                                        canRefund = false;
                                                        canCancel = true;
                                                        cant = null;
                                                        break;
                                                }
                                                break;

                                        }
                                        // This redraws the cached deposit; a null or empty value
                                        // leaves the label as it was.
                                        setDeposit(deposit);
                                        enableButton();
                                    }
                                } else {
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
        }

    }

    /**
     * Builds a two-part label: the amount at 65.28sp in #FFFD00, then a newline and the unit at
     * 13.44sp in #FFD100, squeezed horizontally to 0.951. For "99" the first spans cover [0,2) and
     * the rest cover [2,end). Null or empty input leaves the label untouched.
     */
    private void setDeposit(String deposit) {
        if (!TextUtils.isEmpty(deposit)) {
            String text = deposit + "\n" + getString(R.string.deposit_unit);
            SpannableString ss = new SpannableString(text);
            AbsoluteSizeSpan absoluteSizeSpan1 = new AbsoluteSizeSpan(DisplayUtil.sp2px(DepositDetailActivity.this, 65.28f));
            AbsoluteSizeSpan absoluteSizeSpan2 = new AbsoluteSizeSpan(DisplayUtil.sp2px(DepositDetailActivity.this, 13.44f));
            ScaleXSpan scaleXSpan = new ScaleXSpan(0.951f);
            ss.setSpan(absoluteSizeSpan1, 0, deposit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(absoluteSizeSpan2, deposit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(scaleXSpan, deposit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#FFFD00"));
            ForegroundColorSpan span2 = new ForegroundColorSpan(Color.parseColor("#FFD100"));
            ss.setSpan(span1, 0, deposit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(span2, deposit.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            depositValue.setText(ss);
        }
    }


    /**
     * Priority is pay, then refund, then cancel. With no flag set, the button keeps the refund
     * label but is disabled.
     */
    private void enableButton() {
        if (button != null) {
            if (canPay) {
                button.setText(getString(R.string.tv_pay_deposit));
                if (!button.isEnabled()) {
                    button.setEnabled(true);
                }
            } else if (canRefund) {
                button.setText(getString(R.string.tv_refound_deposite));
                if (!button.isEnabled()) {
                    button.setEnabled(true);
                }
            } else if (canCancel) {
                button.setText(getString(R.string.tv_cancke_refound));
                if (!button.isEnabled()) {
                    button.setEnabled(true);
                }
            } else {
                button.setText(getString(R.string.tv_refound_deposite));
                button.setEnabled(false);
            }
        }
    }

    /**
     * Runs on the main thread when a message starting with "LOG_OUT" is delivered. It does not
     * call enableButton, so the button keeps its look, but the next click goes to login because
     * checkLogin now fails.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void getInfo(String message) {
        if (message != null && message.startsWith("LOG_OUT")) {
            token = null;
            userId = null;
            canPay = false;
            canRefund = false;
            canCancel = false;
            cant = getString(R.string.not_login);
        }
    }

    int requestLogin = 3;

    /**
     * Shows the not-logged-in toast, then posts the login start with zero delay so it runs after
     * the current click handling returns. A successful login comes back through requestLogin.
     */
    private void goToLogin() {
        toast(R.string.not_login);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(new Intent(DepositDetailActivity.this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), requestLogin);
            }
        }, 0);
    }

    /**
     * Requires both the in-memory token and a non-empty cached token, so after a LOG_OUT event
     * this returns false even if the cache still holds a token.
     */
    boolean checkLogin() {
        if (token != null && acache != null) {
            String t = acache.getAsString("access_token");
            return !TextUtils.isEmpty(t);
        }
        return false;
    }
    /**
     * Created while the activity is built on the main thread, so runnables posted to it from
     * goToLogin run on the UI thread.
     */
    private Handler handler = new Handler();
}
