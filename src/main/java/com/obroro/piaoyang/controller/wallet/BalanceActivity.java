/*
 * Shows the wallet balance screen. initUI reads the saved access token and user id from ACache,
 * draws zero placeholders, and requests the user status only when a token exists. The response
 * callback stores the status, refund type and balance, and draws the balance and the three totals
 * through setBalance and setValue. It then decides from the status whether top-up is allowed and
 * enables the pay button. Clicks on the detail link and the pay button are gated by checkLogin,
 * and a logout event clears the login fields. A successful return from the recharge screen queries
 * the status again, and leaving the screen hands the balance and status back to the caller.
 */
package com.obroro.piaoyang.controller.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.login.LoginActivity_;
import com.obroro.piaoyang.controller.main.CamelBikeFragment;
import com.obroro.piaoyang.controller.my.UserGuideActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.UserStatusModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.WindowInfo;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EActivity(R.layout.activity_balance)
public class BalanceActivity extends BaseBackActivity {

    /**
     * Holds the saved login data; it stays null until initUI runs, and getUserStatus and
     * checkLogin treat null as not logged in.
     */
    private ACache cache = null;
    private String userId = null;
    /**
     * Copy of the cached access token taken in initUI; clickButton and the logout event set it to
     * null, after which getUserStatus returns without a request.
     */
    private String token = null;
    private String TAG = "mTag BalanceActivity ";

    private TextView balanceValue = null;   // 账户余额
    private TextView payValue = null; // 充值总和
    private TextView giftValue = null; // 赠币总和
    private TextView expenseValue = null; // 消费总和
    private Button btPay = null;

    /**
     * Becomes true only for status "3", so a tap before any response, or for any other status,
     * shows cant_pay instead of opening the recharge screen.
     */
    private boolean canPay = false;
    /**
     * Last status from the server; it is sent back to the caller in setResult and compared in the
     * callback so the cache is only written when it changes.
     */
    private String status = null;
    private String refundType = null;
    /**
     * Message shown when top-up is refused; the status callback replaces it with a reason that
     * matches the status or refund type.
     */
    private String cant_pay = "您不能充值";
    private String balance = null;

    private String allCharge = null;
    private String allGive = null;
    private String allUse = null;

    /**
     * Used by goToLogin to post the login screen start; onDestroy removes whatever is still
     * pending on it.
     */
    private Handler handler = new Handler();

    @AfterViews
    void initUI() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.app_style), 0);
        cache = ACache.get(this);
        token = cache.getAsString("access_token");
        // Without a saved token no request is made, so the screen keeps the zero values set below
        // and the pay button stays disabled.
        if (!TextUtils.isEmpty(token)) {
            userId = cache.getAsString("user_id");
            getUserStatus();
        }

        // 获取各个数据的控件
        balanceValue = findViewById(R.id.tv_balance_value);
        payValue = findViewById(R.id.tv_pay_value);
        giftValue = findViewById(R.id.tv_gift_value);
        expenseValue = findViewById(R.id.tv_expense_value);

        btPay = findViewById(R.id.balance_pay);
        btPay.setOnClickListener(this);
        // Stays disabled until a successful status response calls enableButton, so canPay and
        // cant_pay are set before the first tap.
        btPay.setEnabled(false);

        // 设置监听
        findViewById(R.id.tv_detail).setOnClickListener(this);

        TextView payProtocol = findViewById(R.id.pay_protocol);
        initProtocol(payProtocol);

        // Placeholders shown until the server totals arrive; showText later redraws the same views
        // with the real values.
        setValue(getString(R.string.pay_unit), "0元", payValue);
        setValue(getString(R.string.send_unit), "0元", giftValue);
        setValue(getString(R.string.expense_unit), "0元", expenseValue);

        // 按屏幕宽度计算数值区域的左右边距
        float width = payValue.getPaint().measureText(getString(R.string.pay_unit));
        // Margin = (screen width − 3 × label width) / 6, which spreads three labels evenly; for
        // example a 1080 px screen and a 120 px label give (1080 − 360) / 6 = 120 px on each side.
        int sW = new WindowInfo(this).getWidth();
        int padding = (int) ((sW - 3 * width) / 6);
        // If three labels are wider than the screen, the result is zero or negative and the layout
        // keeps its XML margins.
        if (padding > 0) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMarginStart(padding);
            param.setMarginEnd(padding);
            findViewById(R.id.value_layout).setLayoutParams(param);
        }

        // Shows 0 in the large balance style until getUserStatus supplies the real amount.
        setBalance("0");
    }

    /*
        设置付费协议和注意事项
     */
    void initProtocol(TextView payProtocol) {

        final String protocol1 = getString(R.string.pay_protocol_1);
        String protocol2 = getString(R.string.pay_protocol_2);
        String depositStatement = getString(R.string.deposit_statement);
        // The text is protocol1 followed by protocol2, then the deposit statement on a new line;
        // only the protocol2 part is made clickable below.
        String content = protocol1 + protocol2 +"\n"+ depositStatement;

        SpannableString span = new SpannableString(content);

        // Tapping the linked part opens the agreement page, which is drawn underlined in its own
        // colour.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goToPayProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(Color.parseColor("#5E4F07"));
            }
        };

        // The span covers protocol1.length() up to the end of protocol1 + protocol2; for example,
        // lengths 6 and 8 make characters 6 to 14 the link.
        span.setSpan(clickableSpan,protocol1.length(),
                (protocol1+protocol2).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        payProtocol.setText(span);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        payProtocol.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*
        设置账户余额
     */
    private void setBalance(String balanceValue) {
        // A null or empty amount leaves the previous text in place.
        if (!TextUtils.isEmpty(balanceValue)) {
            SpannableString spannableString = new SpannableString(balanceValue + "\n" + getString
                    (R.string.balance_unit));
            // The amount gets the large size and the unit line a small one; for example, "12.50"
            // (length 5) makes characters 0–5 large and characters 5 to the end (the newline and
            // the unit) small, narrowed and in a second colour.
            spannableString.setSpan(new AbsoluteSizeSpan(DisplayUtil.sp2px(this,65.28f)),
                    0, balanceValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan
                            (DisplayUtil.sp2px(this,13.44f)),
                    balanceValue.length(), spannableString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 调节缩放
            spannableString.setSpan(new ScaleXSpan(0.951f),balanceValue.length(), spannableString
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置颜色
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFD00")), 0,
                    balanceValue
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFD100")),
                    balanceValue.length(), spannableString.length(), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);

            this.balanceValue.setText(spannableString);
        }
    }

    /*
        设置相应的数值
     */
    private void setValue(String unit, String value, TextView textView) {
        // If either part is null or empty, the view keeps its old text.
        if (!TextUtils.isEmpty(unit) && !TextUtils.isEmpty(value)) {
            // The label sits on the first line and the value on the second; the label range 0 to
            // unit.length() gets the small grey style and the rest the larger, darker style.
            SpannableString spannableString = new SpannableString(unit + "\n" + value);
            spannableString.setSpan(new AbsoluteSizeSpan
                            (DisplayUtil.sp2px(this,13.44f)),
                    0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan
                            (DisplayUtil.sp2px(this,19.2f)), unit.length(),
                    spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 调节缩放
            spannableString.setSpan(new ScaleXSpan(0.994f),0,
                    spannableString
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // 设置颜色
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#B2AD98")), 0, unit
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#5E4F07")), unit
                            .length(),
                    spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString);
        }
    }

    private void goToPayProtocol() {
        // Opens the guide screen with a fixed agreement address and uses the linked protocol text
        // as its title.
        Intent res = new Intent(this, UserGuideActivity_.class);
        res.putExtra("url",
                "http://recharge.example/index.php?s=/home/Notice/index.html&file=recharge_agreement");
        res.putExtra("title", getString(R.string.pay_protocol_2));
        startActivity(res);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both targets require login; without it the user is sent to the login screen instead.
        switch (v.getId()) {
            case R.id.tv_detail:
                if (!checkLogin()) {
                    goToLogin();
                } else {
                    goToDetail();
                }
                break;
            case R.id.balance_pay:
                if (!checkLogin()) {
                    goToLogin();
                } else {
                    clickButton();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void back() {
        // The result is set before finish so the caller receives balance and status when leaving
        // through the toolbar back.
        setResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same as back(): the system back key must also deliver the result before the screen
        // closes.
        setResult();
        super.onBackPressed();
    }

    void setResult() {
        // Balance and status are still null if no status response has arrived.
        Intent intent = new Intent().putExtra("balance", balance).putExtra("status", status);
        // The refund type is attached only for status "1", the only status for which the callback
        // reads it.
        if ("1".equals(status)) {
            intent.putExtra("refund_type", refundType);
        }
        setResult(RESULT_OK, intent);
    }

    private void goToDetail() {
        startActivity(new Intent(this, WalletDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a login-screen start that is still posted, so it does not run after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    /*
        充值成功后刷新账户状态
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // INTENT_PAY is the same code goToPay uses, so only a completed recharge triggers the
        // refresh.
        if (requestCode == INTENT_PAY && resultCode == RESULT_OK) {
            getUserStatus();
        }
    }

    /**
     * Request code for the recharge screen, shared by goToPay and onActivityResult.
     */
    private int INTENT_PAY = 0;


    /*
    异步获取个人状态信息
     */
    void getUserStatus() {
        // A null token means the user never logged in or the logout event cleared it; no request
        // is sent then.
        if (token == null || cache == null) {
            return;
        }
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.query_balance),
                new ApiCallback<UserStatusModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                        super.onApiCallback(response, data);
                        // A failed HTTP response or a null body is ignored silently; only the code
                        // "10000" is treated as success.
                        if (response.isSuccessful() && data != null) {
                            if ("10000".equals(data.code)) {
                                if (data.getData() != null) {
                                    String status = data.getData().getR1_Status();
                                    if (!status.equals(BalanceActivity.this.status)) {
                                        BalanceActivity.this.status = status;
                                        cache.put("0", status);
                                    }
                                    balance = data.getData().getR3_Balance();

                                    // Missing totals are shown as "0.00" rather than leaving the
                                    // previous value.
                                    if (!TextUtils.isEmpty(data.getData().getR4_AllRecharge())) {
                                        allCharge = data.getData().getR4_AllRecharge();
                                    } else {
                                        allCharge = "0.00";
                                    }

                                    if (!TextUtils.isEmpty(data.getData().getR5_AllGive())) {
                                        allGive = data.getData().getR5_AllGive();
                                    } else {
                                        allGive = "0.00";
                                    }

                                    if (!TextUtils.isEmpty(data.getData().getR6_AllUse())) {
                                        allUse = data.getData().getR6_AllUse();
                                    } else {
                                        allUse = "0.00";
                                    }

                                    // showText redraws only the values that are not null; a null
                                    // balance keeps the old balance display.
                                    showText(allCharge, allGive, allUse, balance);

                                    // Status "2" refuses top-up with the not-verified message, "3"
                                    // allows it, and "1" refuses it with a reason taken from the
                                    // refund type; any other status keeps the earlier canPay and
                                    // message.
                                    switch (status) {
                                        case "2":
                                            canPay = false;
                                            cant_pay = getString(R.string.no_veriyfy);
                                            break;
                                        case "3":
                                            canPay = true;
                                            break;
                                        case "1":
                                            refundType = data.getData().getR2_RefundType();
                                            // A null refund type is neither cached nor checked, so
                                            // canPay keeps its earlier value; an unknown type does
                                            // the same through the empty default.
                                            if (refundType != null) {
                                                cache.put("refund_type", refundType);
                                                switch (refundType) {
                                                    case "1":
                                                        canPay = false;
                                                        cant_pay = getString(R.string.no_deposit);
                                                        break;
                                                    case "2":
                                                        canPay = false;
                                                        cant_pay = getString(R.string.returning_money);
                                                        break;
                                                    case "3":
                                                        canPay = false;
                                                        cant_pay = getString(R.string.returned_money);
                                                        break;
                                                    default:
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The button is enabled after any successful response that has
                                    // data, even when canPay is false, so a tap can show the
                                    // refusal reason.
                                    enableButton();
                                }
                            } else {
                                // A server code other than success is shown to the user as a
                                // toast.
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    private void showText(String allCharge, String allGive, String allUse, String balance) {
        if (balance != null) {
            setBalance(balance);
        }

        if (allCharge != null) {
            setValue(getString(R.string.pay_unit), allCharge, payValue);
        }

        if (allGive != null) {
            setValue(getString(R.string.send_unit), allGive, giftValue);
        }

        if (allUse != null) {
            setValue(getString(R.string.expense_unit), allUse, expenseValue);
        }
    }

    private void enableButton() {
        btPay.setEnabled(true);
    }

    /*
        如果没有缓存则判断为没有进行登录
     */
    boolean checkLogin() {
        // Both the field and the cached token must be present; the logout event clears only the
        // field, which is enough to make this false.
        return token != null
                && cache != null
                && !TextUtils.isEmpty(cache.getAsString("access_token"));
    }

    void clickButton() {
        // onClick has already checked login; if it fails here, the login fields are cleared and
        // nothing else happens.
        if (!checkLogin()) {
            token = null;
            userId = null;
        } else {
            if (canPay) {
                // An active ride, flagged statically by the map fragment, blocks top-up even when
                // canPay is true.
                if (CamelBikeFragment.isRiding) {
                    toast(R.string.cant_pay_during_riding);
                } else {
                    goToPay();
                }
            } else {
                toast(cant_pay);
            }
        }

    }

    private void goToLogin() {
        toast(R.string.not_login);
        // Posting with no delay starts the login screen after the current click handling finishes,
        // once the toast has been queued.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(BalanceActivity.this, LoginActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }, 0);
    }

    void goToPay() {
        // Started for result so that onActivityResult can refresh the balance after a successful
        // recharge.
        startActivityForResult(new Intent(this, RechargeActivity_.class), INTENT_PAY);
    }

    /*
        获取退出登录消息
    */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void getInfo(String info) {
        // Any message starting with LOG_OUT clears the login fields; the screen stays open, but
        // later taps lead to the login screen.
        if (info != null && info.startsWith("LOG_OUT")) {
            token = null;
            userId = null;
        }
    }
}
