/*
 * Wraps an AMap GeocodeSearch that has this object as its listener. search starts an asynchronous
 * reverse geocode, and onRegeocodeSearched later passes a PositionEntity with address and city to
 * the listener set through setOnLocationGetListener.
 */
package com.obroro.piaoyang.controller.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.core.AMapException;
import com.obroro.piaoyang.model.PositionEntity;

/**
 * Finds the address of a point; the listener gets it with the point exactly as it was asked for.
 */
public class RegeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * The radius around the point within which the address is looked up.
     */
    private static final float SEARCH_RADIUS = 200;

    private final GeocodeSearch geocodeSearch;
    private OnLocationGetListener onLocationGetListener;

    public RegeocodeTask(Context context) {
        geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener onLocationGetListener) {
        this.onLocationGetListener = onLocationGetListener;
    }

    public void search(double latitude, double longitude) {
        // GeocodeSearch.AMAP marks the coordinates as AMap's own system, so they are not converted
        // before the lookup.
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), SEARCH_RADIUS, GeocodeSearch.AMAP));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // A failed code, a null result or a missing listener drops the answer silently; the
        // listener hears only of successes.
        if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null || onLocationGetListener == null) {
            return;
        }
        PositionEntity entity = new PositionEntity();
        // Coordinates come from the query echoed in the result, not from the address found, so the
        // entity carries exactly the point passed to search.
        entity.latitue = result.getRegeocodeQuery().getPoint().getLatitude();
        entity.longitude = result.getRegeocodeQuery().getPoint().getLongitude();
        entity.address = result.getRegeocodeAddress().getFormatAddress();
        entity.city = result.getRegeocodeAddress().getCity();
        onLocationGetListener.onRegecodeGet(entity);
    }

    /**
     * Forward geocoding is never requested here, so this stays empty.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }
}
