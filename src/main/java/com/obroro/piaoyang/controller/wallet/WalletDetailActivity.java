package com.obroro.piaoyang.controller.wallet;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.OrderInfoModel;
import com.obroro.piaoyang.model.OrderListModel;
import com.obroro.piaoyang.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The wallet's records: each order the user paid, with its kind, amount and time.
 */
@EActivity(R.layout.activity_wallet_detail)
public class WalletDetailActivity extends BaseBackActivity {
    @ViewById(R.id.lv_detail)
    ListView mLvDetail;
    @ViewById(R.id.tv_empty)
    TextView mTvEmpty;

    @AfterViews
    void initUI() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mLvDetail.setAdapter(adapter);
        apiHelper.getOrderList(ACache.get(this).getAsString("user_id"), getHttpUIDelegate(), getString(R.string.loading),
                new ApiCallback<OrderListModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, OrderListModel data) {
                        if (data == null || !"10000".equals(data.code)) {
                            if (data != null) {
                                toast(data.codeMsg);
                            }
                            return;
                        }
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                        for (OrderInfoModel.Data order : data.getData().getR1_OrderList()) {
                            adapter.add(kind(order.getP3_PayType()) + "  ¥" + order.getP2_Amount() + "\n"
                                    + format.format(new Date(Long.parseLong(order.getP4_PayTime()) * 1000)));
                        }
                        mTvEmpty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private static String kind(String payType) {
        switch (payType) {
            case "1":
                return "充值";
            case "3":
                return "押金";
            case "11":
                return "骑行卡";
            default:
                return "其他";
        }
    }
}
