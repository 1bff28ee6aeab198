/*
 * Lets the user type a place name and starts an asynchronous AMap POI search when the search icon
 * is tapped. onPoiSearched replaces the adapter's rows with the hits, each shown by title and
 * snippet. Tapping a row sends its latitude and longitude back to the caller as a PositionItem
 * under "item" and finishes the screen.
 */
package com.obroro.piaoyang.controller.address;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.obroro.piaoyang.R;
import com.obroro.piaoyang.common.BaseBackActivity;
import com.obroro.piaoyang.model.PositionItem;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds places by the words typed; the place tapped goes back to the map as "item".
 */
@EActivity(R.layout.activity_search)
public class SearchAcivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {
    @ViewById(R.id.et_search)
    EditText mEtSearch;
    @ViewById(R.id.rv_result)
    RecyclerView mRvResult;

    private PlaceAdapter mAdapter;

    @AfterViews
    void initUI() {
        // The caller's position text is only a hint, so the field stays empty and the user must
        // still type before searching.
        String position = getIntent().getStringExtra("mPos");
        if (position != null) {
            mEtSearch.setHint(position);
        }
        mRvResult.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PlaceAdapter(R.layout.layout_search_item, new ArrayList<PoiItem>());
        mRvResult.setAdapter(mAdapter);
        mRvResult.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The item at the tapped position is the PoiItem shown there; only its coordinates
                // go back, not its title.
                PoiItem poi = (PoiItem) baseQuickAdapter.getItem(position);
                setResult(RESULT_OK, new Intent().putExtra("item", new PositionItem(
                        poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude())));
                finish();
            }
        });
    }

    @Override
    @Click({R.id.iv_do_search})
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_do_search) {
            search();
        }
    }

    private void search() {
        String words = mEtSearch.getText().toString().trim();
        // Input that is empty after trimming gets a prompt toast and no search.
        if (TextUtils.isEmpty(words)) {
            toast("请输入要搜索的地点");
            return;
        }
        // Empty type and city leave the query unrestricted by category and city; this screen asks
        // only for page 0, with up to 20 results.
        PoiSearch.Query query = new PoiSearch.Query(words, "", "");
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch search = new PoiSearch(this, query);
        search.setOnPoiSearchListener(this);
        // The answer arrives later in onPoiSearched on this activity.
        search.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // A null result counts as no hits, so the list is cleared and the not-found toast is
        // shown.
        List<PoiItem> pois = result != null ? result.getPois() : new ArrayList<PoiItem>();
        mAdapter.setNewData(pois);
        if (pois.isEmpty()) {
            toast("没有找到相关地点");
        }
    }

    /**
     * Single-item lookups are not started here, so this callback does nothing.
     */
    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    /**
     * Binds each PoiItem's title and snippet into one row of layout_search_item.
     */
    private class PlaceAdapter extends BaseQuickAdapter<PoiItem, BaseViewHolder> {
        public PlaceAdapter(int layoutResId, List<PoiItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, PoiItem poi) {
            baseViewHolder.setText(R.id.tv_place, poi.getTitle())
                    .setText(R.id.tv_snippet, poi.getSnippet());
        }
    }
}
