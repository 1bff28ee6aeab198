/*
 * Help hub: when an access token is cached, opening the screen fetches the user's last ride and
 * shows its bike number and start and end times. Taps on the topic rows open a guide web page,
 * with the row's key as the page's file parameter. The help link opens a bug-submission screen for
 * the last ride's bike. The phone row asks for confirmation before opening the dialer. The bike
 * number from the fetch is the only state shared between loading and the click handlers.
 */
package com.obroro.piaoyang.controller.callcenter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.controller.map.MyCustomDialog;
import com.obroro.piaoyang.controller.my.UserGuideActivity_;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.LastRideModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_userservice)
public class UserServiceActivity extends BaseBackActivity {

    @ViewById(R.id.layout_last_ride) LinearLayout mLayoutLast;
    @ViewById(R.id.tv_bikeno) TextView mTvBikeNo;
    @ViewById(R.id.tv_starttime) TextView mTvStartTime;
    @ViewById(R.id.tv_endtime) TextView mTvEndTime;

    /**
     * Stays null until the last-ride fetch returns a record, which keeps the help link inert until
     * then.
     */
    private String bike_number = null;

    @AfterViews
    void initUI() {
        // Formats to the minute using the device's default time zone and locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StatusUtil.setStatus(this, "#FFFFFF", true);
        String token = ACache.get(this).getAsString("access_token");
        // Without a cached token, no request is made and the last-ride block stays as the layout
        // defines it.
        if (!TextUtils.isEmpty(token)) {
            String userId = ACache.get(this).getAsString("user_id");
            apiHelper.getLastRide(userId, getHttpUIDelegate(), "查询中", new ApiCallback<LastRideModel>() {
                @Override
                protected void onApiCallback(HttpResponse httpResponse, LastRideModel data) {
                    super.onApiCallback(httpResponse, data);
                    if (httpResponse.isSuccessful()) {
                        // Only the compared code is handled; other codes and failed HTTP responses
                        // leave the screen unchanged.
                        if (data.code.equals("10000")) {
                            if (data.getData() != null) {
                                bike_number = data.getData().getR1_BikeNo();
                                mTvBikeNo.setText(data.getData().getR1_BikeNo());
                                // Times arrive in seconds and are multiplied by 1000L into
                                // milliseconds for Date, so 60 becomes 60000; the long literal
                                // keeps the multiplication in long arithmetic.
                                mTvStartTime.setText(sdf.format(new Date(data.getData().getR2_StartTime() * 1000L)));
                                mTvEndTime.setText(sdf.format(new Date(data.getData().getR3_EndTime() * 1000L)));
                                mLayoutLast.setVisibility(View.VISIBLE);
                            } else {
                                // A null record shows a toast saying there is no previous ride.
                                toast("无上次骑行记录");
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    @Click({R.id.layout_recharge, R.id.tv_need_help, R.id.layout_refund, R.id.layout_attention, R.id.layout_riding,
            R.id.layout_account, R.id.layout_appuse, R.id.layout_others, R.id.layout_phone, R.id.viewpager})
    public void onClick(View view) {
        // The base class sees every click first; ids without a case below are handled by it alone.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_recharge:
                skipToWeb(Config.recharge, getText(R.string.recharge).toString());
                break;
            case R.id.tv_need_help:
                // Help opens only after a last ride has loaded; otherwise the tap does nothing.
                if (bike_number != null) {
                    Intent intent = new Intent(this, BugSubmitActivity_.class);
                    intent.putExtra("bike_number", bike_number);
                    startActivity(intent);
                }
                break;
            case R.id.layout_refund:
                // Recharge and refund take their page keys from Config; the other rows pass
                // literal keys.
                skipToWeb(Config.return_deposite_way, "退还押金");
                break;
            case R.id.layout_attention:
                skipToWeb("hotspot_issues", "热点关注");
                break;
            case R.id.layout_riding:
                skipToWeb("riding_problem", "骑行问题");
                break;
            case R.id.layout_account:
                skipToWeb("account_problem", "账户问题");
                break;
            case R.id.layout_appuse:
                skipToWeb("use_problem", "APP使用");
                break;
            case R.id.layout_others:
                skipToWeb("other_problem", "其他问题");
                break;
            case R.id.layout_phone:
                MyCustomDialog mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "联系我们",
                                "确定拨打客服电话: " + getString(R.string.service_phone),
                        new MyCustomDialog.OnCustomDialogListener() {
                            @Override
                            public void back(View view) {
                                switch (view.getId()) {
                                    // Only the confirm button acts; ACTION_DIAL opens the dialer
                                    // with the number filled in, without placing the call.
                                    case R.id.btn_confirmd:
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        Uri data = Uri.parse("tel:" + getString(R.string.service_phone));
                                        intent.setData(data);
                                        startActivity(intent);
                                        break;
                                }
                            }
                        });
                        mDialog.show();
                break;
        }
    }

    private void skipToWeb(String url, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        // The key is appended as the file query value of a fixed page address, and the title is
        // passed along for the guide screen to show.
        intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + url);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
