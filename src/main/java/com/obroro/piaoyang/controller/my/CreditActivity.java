/*
 * Fetches the user's credit summary with the cached user_id and, when the reply carries code
 * 10000, fills three text views and reveals the summary layout. The reported total is also written
 * into the cached user_info object so later reads of that cache see it. The three clickable views
 * open the credit statement page or CreditHistoryActivity_ in full or negative-only mode.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.piaoyang.Config;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.MyCreditModel;
import com.obroro.piaoyang.model.UserInfoModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_credit)
public class CreditActivity extends BaseBackActivity {
    @ViewById(R.id.tv_total_score)
    TextView mTvTotal;
    @ViewById(R.id.tv_assess_time)
    TextView mTvTime;
    @ViewById(R.id.tv_score)
    TextView mTvScore;
    @ViewById(R.id.layout_credit)
    LinearLayout mLayCredit;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        final String userId = ACache.get(this).getAsString("user_id");
        apiHelper.myCredit(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyCreditModel>() {
            @Override
            protected void onApiCallback(HttpResponse httpResponse, MyCreditModel myCreditModel) {
                super.onApiCallback(httpResponse, myCreditModel);
                if (httpResponse.isSuccessful()) {
                    if (myCreditModel.code.equals("10000")) {
                        // The summary layout is made visible only on this path; on any other
                        // result it keeps the visibility set by the layout file.
                        mLayCredit.setVisibility(View.VISIBLE);
                        mTvTotal.setText(myCreditModel.getData().getR1_TotalCredit());
                        mTvTime.setText(myCreditModel.getData().getR2_EvaluateTime());
                        mTvScore.setText(myCreditModel.getData().getR3_CreditChange());
                        UserInfoModel.Data data = (UserInfoModel.Data) ACache.get
                                (CreditActivity.this).getAsObject("user_info");
                        if (data != null) {
                            // The total credit string must parse as an int or parseInt throws. If
                            // no user_info object is cached the update is skipped; otherwise put
                            // stores the changed object back under the same key.
                            data.setR4_Credit(Integer.parseInt(myCreditModel.getData().getR1_TotalCredit()));
                            ACache.get(CreditActivity.this).put("user_info", data);
                        }
                    }
                }
            }
        });
    }

    @Click({R.id.tv_credit_rule_statment, R.id.btn_credit_history, R.id.tv_negative_record})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_credit_rule_statment: {
                Intent intent = new Intent(CreditActivity.this, UserGuideActivity_.class);
                // The page address is the fixed notice address with Config.CREDIT_STATEMENT
                // appended as its file parameter, and the title comes from a string resource.
                intent.putExtra("url", "http://app.service.example/index.php?s=/home/Notice/index.html&file="+Config.CREDIT_STATEMENT);
                intent.putExtra("title", getText(R.string.credit_statement));
                startActivity(intent);
                break;
            }
            case R.id.btn_credit_history:
                startActivity(new Intent(CreditActivity.this, CreditHistoryActivity_.class));
                break;
            case R.id.tv_negative_record:
                // CreditHistoryActivity switches to negative-only mode for any non-empty tag, so
                // only the extra's presence matters, not its text.
                startActivity(new Intent(CreditActivity.this, CreditHistoryActivity_.class).putExtra("tag",
                        "neagtive"));
                break;
        }


    }
}
