/*
 * Shows a paged list of credit score changes, either all of them or only negative ones, depending
 * on whether the launching intent carries a tag. getCreditHistory loads page 1 and builds a fresh
 * adapter, and pull-to-refresh calls it again. onLoadMoreRequested asks for the next page using
 * the counters setPageInfo stores from each reply, appending rows or ending load-more after the
 * last page. HistoryAdapter turns each row's seconds timestamp into a date and prefixes the score
 * with its sign.
 */
package com.obroro.piaoyang.controller.my;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.common.quickadapter.CustomLoadMoreView;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.CreditHistoryModel;
import com.obroro.piaoyang.model.Page;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_credit_history)
public class CreditHistoryActivity extends BaseBackActivity implements BaseQuickAdapter
        .RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Sent as the type argument of myCreditHistory: ALL_HISTORY when no tag was passed,
     * NEGATIVE_HISTORY otherwise.
     */
    private static final String ALL_HISTORY = "0";
    private static final String NEGATIVE_HISTORY = "1";
    @ViewById(R.id.rv_credit_history)
    RecyclerView mRvHistory;
    @ViewById(R.id.SwipeRefresh)
    SwipeRefreshLayout mSwipeRefresh;
    @ViewById(R.id.tv_credit_title)
    TextView mTvTitle;
    private SimpleDateFormat sdf;
    private String type;
    private String userId;
    /**
     * Paging counters, all overwritten by setPageInfo after each successful response; mCurrentPage
     * is the index of the page loaded last.
     */
    private int mToTalCount;
    private int mPageSize;
    private int mTotalPage;
    private int mCurrentPage;
    private HistoryAdapter mAdapter;

    @AfterViews
    void initUI () {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        userId = ACache.get(this).getAsString("user_id");
        mSwipeRefresh.setOnRefreshListener(this);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String tag = getIntent().getStringExtra("tag");
        // 既显示正分又显示负分
        if (TextUtils.isEmpty(tag)) {
            type = ALL_HISTORY;
            mTvTitle.setText("我的信用历史");
        } else {
            // 只显示负分
            type = NEGATIVE_HISTORY;
            mTvTitle.setText("我的负面信用");
        }

        getCreditHistory();
    }

    private void getCreditHistory() {
        // Always asks for page 1. On success it replaces the layout manager and the adapter, so a
        // refresh drops appended pages and resets load-more state.
        apiHelper.myCreditHistory(userId, type,1, getHttpUIDelegate(), "",
                new ApiCallback<CreditHistoryModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse httpResponse, final CreditHistoryModel creditHistoryModel) {
                        super.onApiCallback(httpResponse, creditHistoryModel);
                        if (httpResponse.isSuccessful()) {
                            if (creditHistoryModel.code.equals("10000")) {
                                setPageInfo(creditHistoryModel.getData().getPage());
                                mRvHistory.setLayoutManager(new LinearLayoutManager(CreditHistoryActivity.this));
                                mAdapter = new HistoryAdapter(R.layout.layout_credit_item,creditHistoryModel.getData().getR1_CreditList());
                                mAdapter.setOnLoadMoreListener(CreditHistoryActivity.this);
                                // Load-more is on only when the total exceeds one page: 25 items
                                // with page size 10 enables it, while 8 items do not.
                                mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                                // Shown by the adapter when the first page's list is empty.
                                mAdapter.setEmptyView(getEmptyView("暂无信用历史记录"));
                                mAdapter.setLoadMoreView(new CustomLoadMoreView());
                                mRvHistory.setAdapter(mAdapter);
                            }
                        }
                    }
                });
    }

    /**
     * Page counters come from the server response.
     */
    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    private View getEmptyView(String msg) {
        // Inflated with the RecyclerView's parent for layout params but not attached, leaving
        // placement to the adapter.
        View view = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup)
                mRvHistory.getParent(), false);
        TextView mTvMsg = (TextView) view.findViewById(R.id.tv_msg);
        mTvMsg.setText(msg);
        return view;
    }

    @Override
    public void onLoadMoreRequested() {
        // Refresh is disabled while load-more runs so the two requests don't rebuild and append
        // the list at once; the reply turns it back on.
        mSwipeRefresh.setEnabled(false);
        // With totalPage 3, after page 1 loads mCurrentPage is 1 and page 2 is requested. Once
        // page 3 loads, mCurrentPage equals mTotalPage and the else branch ends loading.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCreditHistory(userId, type, mCurrentPage + 1, getHttpUIDelegate(), "",
                    new
                            ApiCallback<CreditHistoryModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, CreditHistoryModel
                                creditHistoryModel) {
                            super.onApiCallback(httpResponse, creditHistoryModel);
                            // Re-enabled before any outcome check, so every reply, success or
                            // failure, restores refresh.
                            mSwipeRefresh.setEnabled(true);
                            if (httpResponse.isSuccessful()) {
                                if (creditHistoryModel.code.equals("10000")) {
                                    // Counters are updated before appending so the next request
                                    // targets the page after this one.
                                    setPageInfo(creditHistoryModel.getData().getPage());
                                    List<CreditHistoryModel.Data.R1_CreditList> mList =
                                            creditHistoryModel.getData().getR1_CreditList();
                                    if (mList != null && mList.size() > 0) {
                                        // An empty page is reported as a failure so the user can
                                        // retry.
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
        } else {
            // loadMoreEnd runs one second later through the RecyclerView's post queue, while
            // refresh is re-enabled immediately rather than after that delay.
            mRvHistory.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefresh.setEnabled(true);
        }
    }



    @Override
    public void onRefresh() {
        getCreditHistory();
        // The spinner is stopped right after the request starts, not when the reply arrives.
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Non-static inner class, so convert can use the activity's sdf.
     */
    private class HistoryAdapter extends BaseQuickAdapter<CreditHistoryModel.Data.R1_CreditList,
            BaseViewHolder> {
        public HistoryAdapter(int layoutResId, List<CreditHistoryModel.Data.R1_CreditList> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, CreditHistoryModel.Data.R1_CreditList item) {
            // getTime holds seconds as a decimal string; Long.parseLong keeps the multiply in
            // long, so "120" becomes 120000 ms, and a non-numeric value throws.
            helper.setText(R.id.tv_remark, item.getRemark())
                    .setText(R.id.tv_time, sdf.format(new Date(Long.parseLong(item.getTime()) *
                            1000)));
            // Type "1" gets a plus sign and every other value a minus; the score text is shown as
            // the server sends it.
            if (item.getType().equals("1")) {
                helper.setText(R.id.tv_score, "+" + item.getScorc());
            } else {
                helper.setText(R.id.tv_score, "-" + item.getScorc());
            }

        }
    }
}
