/*
 * Shows the signed-in user's ride history as a list with pull-to-refresh and paged loading. Page 1
 * comes from getMyRoute and each later page from onLoadMoreRequested. Both turn raw records into
 * display rows with getRouteList, which works out ride minutes and cost from the server's billing
 * unit and unit price. setPageInfo stores the server's page counters, and these decide whether
 * another page is fetched. Tapping a row fetches that route's detail and opens RouteDetailActivity
 * with it. The user id is read once from ACache under "user_id" and sent with every list request.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.common.quickadapter.BaseRvViewHolder;
import com.obroro.piaoyang.common.quickadapter.CustomLoadMoreView;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.MyRouteModel;
import com.obroro.piaoyang.model.Page;
import com.obroro.piaoyang.model.Route;
import com.obroro.piaoyang.model.RouteDetailModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_route)
public class MyRouteActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    @ViewById(R.id.rv_route)
    RecyclerView mRvRoute;
    @ViewById(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefresh;
    private ACache mACache;
    private String userId;
    /**
     * Page counters, all copied from the server's reply by setPageInfo. mCurrentPage is the index
     * of the last page received, so the next load asks for mCurrentPage + 1.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private int mToTalCount;
    private int mPageSize;
    /**
     * Raw records of the first page only, set each time getMyRoute succeeds; the load-more
     * callback uses its own local list of the same name.
     */
    private List<MyRouteModel.Data.R1_RoutesList> mList = null;
    private RouteAdapter mAdapter;
    private static final String TAG="MyRouteActivity";
    /**
     * Runs after the view fields are injected, so the RecyclerView and SwipeRefreshLayout are
     * ready. The item listener is attached to the RecyclerView itself and is handed the current
     * adapter on each tap, so it keeps working when a refresh installs a new adapter.
     */
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mSwipeRefresh.setOnRefreshListener(this);
        getMyRoute();
        mRvRoute.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The adapter holds Route rows built by getRouteList, so the item can be cast to
                // Route and its route id sent for the detail request.
                Route item= (Route) baseQuickAdapter.getItem(position);
                getRouteDetail(item.getRouteId());
            }
        });
    }

    /**
     * Reads the user id from the cache again rather than using the field. Only a successful reply
     * with code "10000" and non-null data opens RouteDetailActivity. Any other code shows a toast,
     * and a failed response does nothing here.
     */
    private void getRouteDetail(String routeId) {
        String userId = mACache.getAsString("user_id");
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(), "加载中", new ApiCallback<RouteDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RouteDetailModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        RouteDetailModel.Data routeData = data.getData();
                        if (routeData != null){
                            Log.d(TAG,"点击单项后的结果为："+data.getData().getR1_Phone()+" "+data.getData().getR2_biekNo()+" "+data.getData().getR3_RideTime()+" "+data.getData().getR4_Expense()+" "+data.getData().getR5_Distance()+" "+data.getData().getR6_Save()+" ");
                            Intent intent = new Intent(MyRouteActivity.this, RouteDetailActivity.class);
                            // The detail data is passed whole as the "detail" extra, which
                            // requires its type to be Serializable or Parcelable.
                            intent.putExtra("detail",routeData);
                            startActivity(intent);
                        }
                    } else {
                        toast("获取行程详情失败");
                    }
                }
            }
        });
    }


    /**
     * Loads page 1 and rebuilds the list from scratch: a new layout manager and a new adapter
     * replace the old ones. A refresh therefore drops any pages added by load-more, and
     * setPageInfo resets the counters to the first page.
     */
    private void getMyRoute() {
        apiHelper.getMyRoute(userId, 1, getHttpUIDelegate(), "加载中", new ApiCallback<MyRouteModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyRouteModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null){
                    if (data.code.equals("10000")){
                        setPageInfo(data.getData().getPage());
                        mList = data.getData().getR1_RoutesList();
                        int baseTime = data.getData().getR2_BaseTime();
                        float perpice = data.getData().getR3_Perpice();
                        ArrayList<Route> routList = getRouteList(mList,baseTime,perpice);
                        mRvRoute.setLayoutManager(new LinearLayoutManager(MyRouteActivity.this));
                        mAdapter = new RouteAdapter(R.layout.layout_route_item, routList);
                        mAdapter.setOnLoadMoreListener(MyRouteActivity.this);
                        // Paging is offered only when the total exceeds one page. For example, 25
                        // routes at page size 10 enable it, while 8 routes at size 10 do not.
                        mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                        mAdapter.setLoadMoreView(new CustomLoadMoreView());
                        mAdapter.setEmptyView(getEmptyView("暂无行程记录"));
                        mRvRoute.setAdapter(mAdapter);
                    }
                }
            }
        });
    }

    private View getEmptyView(String text) {
        // Inflated against the RecyclerView's parent for its layout params but not attached, since
        // the adapter places the empty view itself.
        View emptyView = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvRoute.getParent(), false);
        TextView mTvMsg = (TextView) emptyView.findViewById(R.id.tv_msg);
        ImageView iv_empty= (ImageView) emptyView.findViewById(R.id.iv_empty);
        iv_empty.setImageResource(R.drawable.no_riding);
        mTvMsg.setText(text);
        return emptyView;
    }

    /**
     * Times are in seconds, as the multiplication by 1000 for Date shows. Cost is charged per
     * started billing unit. With a 130 s ride, baseTime 60 and perpice 1.5, costBase is 2, the 10
     * s remainder raises it to 3, and the row shows "4.5元". Minutes round up the same way, so 130
     * s gives "3分钟". baseTime is a divisor and must not be zero.
     */
    private ArrayList<Route> getRouteList(List<MyRouteModel.Data.R1_RoutesList> mList, int baseTime, float perpice) {
        // Built with only a pattern, so it formats in the device's default time zone and locale.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ArrayList<Route> routeList = new ArrayList<>();
        // A null list, as a reply may have, gives no routes.
        for (int i = 0; mList != null && i < mList.size(); i++) {
            Long start = mList.get(i).getStartTime();
            Long end = mList.get(i).getEndTime();
            String startTime = sdf.format(new Date(start*1000));
            long rideTime = end-start;
            int costBase = (int)rideTime/baseTime;
            if ((int)rideTime%baseTime!=0){
                costBase = costBase+1;
            }
            double money = perpice * (double)costBase;
            int time = (int)rideTime/60;
            if ((int)rideTime%60!=0){
                time = time + 1;
            }
            routeList.add(new Route(mList.get(i).getRouteId(),mList.get(i).getBikeNo(),startTime,time + "分钟",money + "元"));
            Log.i("Debug","Route:" + routeList.get(i).toString());
        }
        return routeList;
    }

    /**
     * page must be non-null. Every successful list reply calls this, so the counters always
     * describe the latest page received.
     */
    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    /**
     * Called by the adapter when the list is scrolled to its end. If pages remain, the next index
     * is requested and its rows are appended. Otherwise the end footer appears after a 1000 ms
     * delay and refresh is re-enabled at once. Every failed branch calls loadMoreFail, so the
     * adapter leaves its loading state.
     */
    @Override
    public void onLoadMoreRequested() {
        // Refresh is disabled while a page loads so the two requests do not overlap. It is turned
        // back on when the reply arrives.
        mSwipeRefresh.setEnabled(false);
        if (mCurrentPage < mTotalPage){
            apiHelper.getMyRoute(userId, mCurrentPage+1, getHttpUIDelegate(), "", new ApiCallback<MyRouteModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyRouteModel data) {
                    super.onApiCallback(response, data);
                    mSwipeRefresh.setEnabled(true);
                    if (response.isSuccessful()){
                        if (data.code.equals("10000")){
                            // setPageInfo takes mCurrentPage from the server's page index.
                            setPageInfo(data.getData().getPage());
                            List<MyRouteModel.Data.R1_RoutesList> mList = data.getData().getR1_RoutesList();
                            int baseTime = data.getData().getR2_BaseTime();
                            float perpice = data.getData().getR3_Perpice();
                            ArrayList<Route> routList = getRouteList(mList,baseTime,perpice);
                            // An empty or null page is reported as a load failure, not as the end
                            // of the list.
                            if (mList != null && mList.size() > 0){
                                mAdapter.addData(routList);
                                mAdapter.loadMoreComplete();
                            }else {
                                mAdapter.loadMoreFail();
                            }
                        }else {
                            mAdapter.loadMoreFail();
                        }
                    }else {
                        mAdapter.loadMoreFail();
                    }
                }
            });
        }else{
            mRvRoute.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            },1000);
            mSwipeRefresh.setEnabled(true);
        }
    }


    /**
     * getMyRoute is asynchronous, so the refresh indicator is hidden right away, and the list is
     * replaced later when the reply arrives.
     */
    @Override
    public void onRefresh() {
        getMyRoute();
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Binds each Route's bike number, start time, ride time and cost into layout_route_item. Those
     * strings are already formatted by getRouteList.
     */
    public class RouteAdapter extends BaseQuickAdapter<Route,BaseRvViewHolder>{

        public RouteAdapter(int layoutResId, List<Route> data) {
            super(layoutResId, data);
        }

        @Override
        protected BaseRvViewHolder createBaseViewHolder(View view) {
            return  new BaseRvViewHolder(view);
        }

        @Override
        protected void convert(BaseRvViewHolder baseRvViewHolder, Route route) {
            baseRvViewHolder.setText(R.id.tv_bikeno,route.getBikeNo())
                    .setText(R.id.tv_starttime,route.getStartTime())
                    .setText(R.id.tv_ride_time,route.getRideTime())
                    .setText(R.id.tv_cost,route.getCost());
        }
    }
}
