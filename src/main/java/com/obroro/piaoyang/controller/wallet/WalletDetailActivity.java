/*
 * Shows the user's paid orders as a vertical list. Once the views are bound, initUI requests the
 * order list for the cached user id. On code "10000" it builds a DetailAdapter over the returned
 * orders and gives it an inflated empty view. Each row is filled by convert, which turns the pay
 * type into a label through kind() and turns the pay time into text through the shared sdf.
 */
package com.obroro.piaoyang.controller.wallet;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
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
import java.util.List;
import java.util.Locale;

/**
 * The wallet's records: each order the user paid, with its kind, amount and time.
 */
@EActivity(R.layout.activity_wallet_detail)
public class WalletDetailActivity extends BaseBackActivity {
    @ViewById(R.id.rv_detail)
    RecyclerView mRvDetail;

    /**
     * One formatter is shared by every row and gives minute precision in the pattern
     * year-month-day hour:minute.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    @AfterViews
    void initUI() {
        // The layout manager is set before the request is sent, so the list can lay out its rows
        // as soon as an adapter is attached.
        mRvDetail.setLayoutManager(new LinearLayoutManager(this));
        apiHelper.getOrderList(ACache.get(this).getAsString("user_id"), getHttpUIDelegate(), getString(R.string.loading),
                new ApiCallback<OrderListModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, OrderListModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            if (data.code.equals("10000")) {
                                // The adapter exists only once a successful answer arrives; until
                                // then the list has no adapter. The order list from the answer is
                                // passed in as it is.
                                DetailAdapter adapter = new DetailAdapter(R.layout.layout_wallet_detail_item, data.getData().getR1_OrderList());
                                // The empty view is what the list shows when the returned order
                                // list has no rows.
                                adapter.setEmptyView(getEmptyView());
                                mRvDetail.setAdapter(adapter);
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    private View getEmptyView() {
        // The view is inflated against the list's parent so it gets that parent's layout params,
        // but with attach set to false, because the adapter places it itself.
        View emptyView = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvDetail.getParent(), false);
        ((TextView) emptyView.findViewById(R.id.tv_msg)).setText("暂无记录");
        return emptyView;
    }

    /**
     * Maps the server's pay-type string to a row label. "1", "3" and "11" each have their own
     * label, and every other value falls back to the default label.
     */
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

    private class DetailAdapter extends BaseQuickAdapter<OrderInfoModel.Data, BaseViewHolder> {
        public DetailAdapter(int layoutResId, List<OrderInfoModel.Data> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, OrderInfoModel.Data order) {
            // The amount is printed as sent, after a yen sign. The pay time is in seconds, so it
            // is multiplied by 1000 for Date: "1500000000" becomes 1500000000000 ms before sdf
            // formats it.
            baseViewHolder.setText(R.id.tv_order, kind(order.getP3_PayType()) + "  ¥" + order.getP2_Amount())
                    .setText(R.id.tv_pay_time, sdf.format(new Date(Long.parseLong(order.getP4_PayTime()) * 1000)));
        }
    }
}
