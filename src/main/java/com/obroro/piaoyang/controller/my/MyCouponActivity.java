/*
 * Shows the signed-in user's coupons in a paged, pull-to-refresh list and lets the user redeem an
 * invitation code for a new coupon. initUI reads the user id from ACache, wires the input and
 * button listeners, and loads page 1 when the network is up. getMyCoupon rebuilds the list from
 * page 1, while onLoadMoreRequested appends the next page. Both go through setPageInfo, which
 * updates the shared paging fields that decide whether more pages can be requested. A successful
 * redemption clears the input and reloads page 1.
 */
package com.obroro.piaoyang.controller.my;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.common.quickadapter.CustomLoadMoreView;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.BaseDTOModel;
import com.obroro.piaoyang.model.MyCouponModel;
import com.obroro.piaoyang.model.Page;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.NetUtil;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_coupon)
public class MyCouponActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Paging state taken from the most recent response by setPageInfo; all stay 0 until the first
     * successful load.
     */
    private int mTotalPage, mCurrentPage, mToTalCount, mPageSize;
    private String  userId;
    private CouponAdapter mAdapter;
    /**
     * Shared with CouponAdapter, which formats each coupon's end time with it, so it must be
     * created before any adapter binds rows.
     */
    private SimpleDateFormat sdf;
    private ACache mACache;

    @ViewById(R.id.btn_exchange)
    Button mBtnExChange;
    @ViewById(R.id.et_invitation)
    EditText mEtInvite;
    @ViewById(R.id.rv_coupon)
    RecyclerView mRvCoupon;
    @ViewById(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // Created before getMyCoupon runs at the end of this method, so it exists before
        // CouponAdapter formats any row.
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mEtInvite.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String invitation = charSequence.toString();
                // The button's background reflects only whether the field is empty; clicks are not
                // blocked here, so onClick repeats the empty check.
                if (!TextUtils.isEmpty(invitation)) {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right);
                } else {
                    mBtnExChange.setBackgroundResource(R.drawable.shape_coupon_right_normal);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mBtnExChange.setOnClickListener(new View.OnClickListener() {
            /**
             * 兑换优惠券，兑换后再刷新list
             */
            @Override
            public void onClick(View view) {
                // Without a network the request is never sent and only an error toast appears.
                if (NetUtil.isNetConnected(getApplicationContext())) {
                    String invitation = mEtInvite.getText().toString();
                    if (TextUtils.isEmpty(invitation)) {
                        toast("邀请码不能为空");
                    } else {
                        apiHelper.exchangeCoupon(userId, invitation, getHttpUIDelegate(),
                                getString(R.string.exchanging), new ApiCallback<BaseDTOModel>() {
                                    @Override
                                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                                        super.onApiCallback(response, data);
                                        if (response.isSuccessful()) {
                                            // Only the code "10000" counts as success; any other
                                            // code shows the server's codeMsg and keeps the typed
                                            // code in the field.
                                            if (data.code.equals("10000")) {
                                                toast("兑换成功");
                                                mEtInvite.setText("");
                                                // Reloads from page 1 so the new coupon appears and
                                                // the paging fields are reset.
                                                getMyCoupon();
                                            } else {
                                                toast(data.codeMsg);
                                            }
                                        }
                                    }
                                });
                    }
                } else {
                    toast(R.string.error_not_network);
                }
            }
        });
        if (NetUtil.isNetConnected(getApplicationContext())) {
            getMyCoupon();
        }
    }

    private void getMyCoupon() {
        apiHelper.myCoupon(userId, 1, getHttpUIDelegate(), "", new ApiCallback<MyCouponModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // A successful HTTP response with no body stops the spinner and leaves the
                    // current list untouched.
                    if (data == null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    } else {
                        if (data.code.equals("10000")) {
                            Page page = data.getData().getPage();
                            setPageInfo(page);
                            // The layout manager and adapter are recreated on every load, so a
                            // refresh discards any pages appended by load-more.
                            mRvCoupon.setLayoutManager(new LinearLayoutManager(MyCouponActivity.this));
                            List<MyCouponModel.Data.R1_CouponList> list =
                                    data.getData().getR1_CouponList();
                            mAdapter = new CouponAdapter(R.layout.layout_coupon_item, list);
                            mAdapter.setOnLoadMoreListener(MyCouponActivity.this);
                            // Load-more is enabled only when there is more than one page's worth
                            // of coupons; for example, 25 coupons with a page size of 10 enable
                            // it, while 8 do not.
                            mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                            // 默认显示内容为空,并设置emptyview
                            mAdapter.setEmptyView(getEmptyView("暂无优惠券记录"));
                            // 自定义loadmore的样式
                            mAdapter.setLoadMoreView(new CustomLoadMoreView());
                            mRvCoupon.setAdapter(mAdapter);
                        } else {
                            toast(data.codeMsg);
                        }
                    }
                }
                // Runs on every other callback, including failure and non-success codes, so the
                // refresh spinner always stops.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
        // The total is stored as a string under "coupon_size" on every page load, not just the
        // first.
        mACache.put("coupon_size", mToTalCount + "");

    }

    /**
     * Inflated against the RecyclerView's parent with attachToRoot false, so layout params resolve
     * without adding the view twice.
     */
    private View getEmptyView(String text) {
        View emptyView = getLayoutInflater().inflate(R.layout.layout_credit_empty_view,
                (ViewGroup) mRvCoupon.getParent(), false);
        TextView mTvMsg = emptyView.findViewById(R.id.tv_msg);
        ImageView empty = emptyView.findViewById(R.id.iv_empty);
        empty.setImageResource(R.drawable.no_coupon);
        mTvMsg.setText(text);
        return emptyView;

    }

    @Override
    public void onLoadMoreRequested() {
        // Pull-to-refresh is switched off while the next-page request is issued, and each branch
        // below turns it back on.
        mSwipeRefreshLayout.setEnabled(false);
        // For example, on page 2 of 3 this requests page 3; on page 3 of 3 it takes the else
        // branch and ends load-more.
        if (mCurrentPage < mTotalPage) {
            // The request asks for the page after the last one loaded; setPageInfo then takes the
            // page index from the response.
            apiHelper.myCoupon(userId, mCurrentPage + 1, getHttpUIDelegate(), "", new ApiCallback<MyCouponModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data.code.equals("10000")) {
                            Page page = data.getData().getPage();
                            setPageInfo(page);
                            List<MyCouponModel.Data.R1_CouponList> mList =
                                    data.getData().getR1_CouponList();
                            // An empty or missing page counts as a failed load, so the adapter
                            // offers a retry instead of appending nothing.
                            if (mList != null && mList.size() > 0) {
                                mAdapter.addData(mList);
                                mAdapter.loadMoreComplete();
                            } else {
                                mAdapter.loadMoreFail();
                            }
                        } else {
                            mAdapter.loadMoreFail();
                        }
                    } else {
                        mAdapter.loadMoreFail();
                    }
                }
            });
            mSwipeRefreshLayout.setEnabled(true);
        } else {
            // The end-of-list state is shown after a one-second delay posted on the RecyclerView.
            mRvCoupon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        getMyCoupon();
    }

    /**
     * Non-static inner class so convert can use the activity's sdf.
     */
    private class CouponAdapter extends BaseQuickAdapter<MyCouponModel.Data.R1_CouponList, BaseViewHolder> {
        public CouponAdapter(int layoutResId, List<MyCouponModel.Data.R1_CouponList> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, MyCouponModel.Data.R1_CouponList r1_couponList) {
            // freeTime is parsed as a double and cut at the decimal point, so "30" becomes "30.0"
            // and then "30", and "2.5" becomes "2".
            String ft = String.valueOf(Double.parseDouble(r1_couponList.getFreeTime()));
            // The end time is read as seconds and multiplied by 1000 to get the milliseconds Date
            // expects; for example, 60 becomes 60000.
            baseViewHolder.setText(R.id.tv_freetime, ft.substring(0, ft.indexOf(".")))
                    .setText(R.id.tv_endtime, "有效期至：" + sdf.format(new Date(Long.parseLong(r1_couponList.getEndTime()) * 1000L)));
        }
    }
}
