// Stand-in for AMap's search SDK: see core/LatLonPoint.java.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the places whose name or address holds the keyword, of one of the types ("a|b"), in the
 * city, and within the bound when there is one; nearest to the bound's centre first.
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String keyword, type, city;
        int pageSize = 20;
        int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.type = type == null ? "" : type;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * This filters a fixed list of places held on the device, while the SDK sends the query to
     * AMap's servers. The matching page is posted to the main thread, and its code is always
     * success.
     */
    public void searchPOIAsyn() {
        List<String> types = Arrays.asList(query.type.split("\\|"));
        List<Places.Place> places = bound == null ? Places.all() : Places.byDistance(bound.center);
        List<PoiItem> found = new ArrayList<>();
        for (Places.Place place : places) {
            if ((place.name.contains(query.keyword) || place.address().contains(query.keyword))
                    && (query.type.isEmpty() || types.contains(place.type))
                    && (query.city.isEmpty() || place.city.startsWith(query.city))
                    && (bound == null || place.distanceTo(bound.center) <= bound.radius)) {
                found.add(new PoiItem(place.name, place.address(), place.point));
            }
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        final ArrayList<PoiItem> page = new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.pageSize)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(new PoiResult(page), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
