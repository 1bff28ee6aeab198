package com.obroro.piaoyang.controller.address;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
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
    @ViewById(R.id.lv_result)
    ListView mLvResult;

    private final List<PoiItem> pois = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @AfterViews
    void initUI() {
        String position = getIntent().getStringExtra("mPos");
        if (position != null) {
            mEtSearch.setHint(position);
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String>()) {
            @Override
            public View getView(int index, View convertView, android.view.ViewGroup parent) {
                View view = super.getView(index, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text2)).setText(pois.get(index).getSnippet());
                return view;
            }
        };
        mLvResult.setAdapter(adapter);
        mLvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                PoiItem poi = pois.get(index);
                setResult(RESULT_OK, new Intent().putExtra("item", new PositionItem(
                        poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude())));
                finish();
            }
        });
        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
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
        if (TextUtils.isEmpty(words)) {
            toast("请输入要搜索的地点");
            return;
        }
        PoiSearch.Query query = new PoiSearch.Query(words, "", "");
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch search = new PoiSearch(this, query);
        search.setOnPoiSearchListener(this);
        search.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        pois.clear();
        adapter.clear();
        if (result != null) {
            pois.addAll(result.getPois());
        }
        for (PoiItem poi : pois) {
            adapter.add(poi.getTitle());
        }
        if (pois.isEmpty()) {
            toast("没有找到相关地点");
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }
}
