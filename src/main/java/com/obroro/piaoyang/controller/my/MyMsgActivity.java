/*
 * Lists the user's messages and opens the one the user taps in UserGuideActivity_. initUI reads
 * the user id from ACache, adds row spacing and a tap handler, loads the list, and then registers
 * pull-to-refresh. Each getMsg call replaces the adapter with the server's list. Tapping a row
 * passes its unescaped detail URL and its title to the next screen.
 */
package com.obroro.piaoyang.controller.my;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.common.quickadapter.BaseRvViewHolder;
import com.obroro.piaoyang.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.piaoyang.http.ApiCallback;
import com.obroro.piaoyang.http.core.HttpResponse;
import com.obroro.piaoyang.model.MsgListModel;
import com.obroro.piaoyang.pref.ACache;
import com.obroro.piaoyang.util.DisplayUtil;
import com.obroro.piaoyang.util.StatusUtil;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_msg)
public class MyMsgActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener{
    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    @ViewById(R.id.rv_msg)
    RecyclerView mRvMsg;

    private MsgAdapter mAdapter;

    public static String keyMsg = "0";

    private String userId;

    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this, "#FFFFFF", true);
        userId = ACache.get(this).getAsString("user_id");
        // Adds 10dp of vertical spacing between rows, converted to pixels for the current display.
        mRvMsg.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(MyMsgActivity.this, 10)));
        mRvMsg.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The tapped row's model is read from the adapter by position and cast to the
                // message type the adapter holds.
                MsgListModel.Data.R1_MsgList msg = (MsgListModel.Data.R1_MsgList) baseQuickAdapter.getItem(position);
                String url = msg.getDetail().replaceAll("\\\\/", "/");
                String title = msg.getMsgTitle();
                Log.i(TAG, "onSimpleItemClick: " + url);
                Intent intent = new Intent(MyMsgActivity.this, UserGuideActivity_.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
        // The first load runs before the refresh listener is registered, so this call does not
        // depend on pull-to-refresh.
        getMsg();
        swipeRefresh.setOnRefreshListener(MyMsgActivity.this);
    }

    private void getMsg() {
        apiHelper.getMsg(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MsgListModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MsgListModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful()){
                    // An unsuccessful response or a code other than "10000" leaves the current
                    // list as it is, with no message to the user.
                    if(data.code.equals("10000")){
                        List<MsgListModel.Data.R1_MsgList> dmsgList = data.getData().getR1_MsgList();
                        // The layout manager and adapter are rebuilt on each load, so a refresh
                        // replaces the whole list.
                        mRvMsg.setLayoutManager(new LinearLayoutManager(MyMsgActivity.this));
                        mAdapter = new MsgAdapter(R.layout.layout_msg_item, dmsgList);
                        mRvMsg.setAdapter(mAdapter);
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        getMsg();
        // The spinner stops as soon as the request is issued, not when its response arrives.
        swipeRefresh.setRefreshing(false);
    }

    public class MsgAdapter extends BaseQuickAdapter<MsgListModel.Data.R1_MsgList, BaseRvViewHolder>{

        public MsgAdapter(int layoutResId, List<MsgListModel.Data.R1_MsgList> data) {
            super(layoutResId, data);
        }

        /**
         * Returns BaseRvViewHolder so convert can use its setBigImageURL.
         */
        @Override
        protected BaseRvViewHolder createBaseViewHolder(View view) {
            return new BaseRvViewHolder(view);
        }

        @Override
        protected void convert(BaseRvViewHolder baseRvViewHolder, MsgListModel.Data.R1_MsgList msg) {
            baseRvViewHolder.setText(R.id.tv_msg_title, msg.getMsgTitle())
                    .setText(R.id.tv_msg_intro, msg.getMsgIntro());
            // The image URL gets the same backslash-slash unescaping as the detail URL before it
            // is loaded.
            baseRvViewHolder.setBigImageURL(R.id.iv_msg, msg.getImgUrl().replaceAll("\\\\/", "/"));
        }
    }
}
