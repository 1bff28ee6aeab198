/*
 * Keeps the bike markers on an AMap in step with a list of MarkerOptions, matching them by title.
 * clearBike removes every marker returned by getMapScreenMarkers except those titled mylocation or
 * startposition. addBikeOptiption compares new options against the current screen markers, adding
 * titles that are missing and removing stale ones. Markers titled mylocation and startposition
 * survive both paths.
 */
package com.obroro.piaoyang.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.piaoyang.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BikeManager {

    public static final boolean SHOW_WINDOW = false;
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    private HashMap<String, Marker> markerMap = new HashMap<>();

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public HashMap<String, Marker> getMarkerMap() {
        return markerMap;
    }

    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    private final AMap amap;


    /**
     * Bike icons shared by all instances, created once when the class loads.
     */
    public static BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike);
    public static  BitmapDescriptor bitmapDescriptor2 = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike_gift);
    public BikeManager(AMap amap) {
        this.amap = amap;
    }
    
    
    public void clearBike(){

        // 地图上的定位标记(mylocation)和起点标记(startposition)需要保留
        markers = (ArrayList<Marker>) amap.getMapScreenMarkers();
        for (Marker marker : markers) {
            if (!"mylocation".equals(marker.getTitle()) && !"startposition".equals(marker.getTitle())) {
                marker.remove();
            }
        }
        markers.clear();
        markerMap.clear();
    }
    int  xl =0;
    
    
    /**
     * 地图中刷新单车
     *
     * @param optionList
     */
    public void addBikeOptiption(ArrayList<MarkerOptions> optionList) {
        xl=0;
        // A null or empty list clears the bike markers instead of diffing.
        if (optionList == null || optionList.size() == 0) {
            clearBike();
            return;
        }
        ArrayList<Marker> markerList = (ArrayList<Marker>) amap.getMapScreenMarkers();
        HashMap<String, Marker> markerByTitle = new HashMap<>(markerList.size());
        HashMap<String, MarkerOptions> options = new HashMap<>();
        ArrayList<String> checkSet = new ArrayList<>();

        int lengthA = optionList.size();
        int lengthB = markerList.size();
        int length;
        // The loop runs to the length of the longer list, so a single pass fills both title maps.
        if (lengthA >= lengthB) {
            length = lengthA;
        } else {
            length = lengthB;
        }
        // checkSet collects each distinct title once, taking options and markers in turn; when a
        // title repeats, the later entry wins in its map.
        for (int i = 0; i < length; i++) {
            if (i < lengthA) {
                options.put(optionList.get(i).getTitle(), optionList.get(i));
                if (!checkSet.contains(optionList.get(i).getTitle())) {
                    checkSet.add(optionList.get(i).getTitle());
                }
            }

            if (i < lengthB) {
                markerByTitle.put(markerList.get(i).getTitle(), markerList.get(i));
                if (!checkSet.contains(markerList.get(i).getTitle())) {
                    checkSet.add(markerList.get(i).getTitle());
                }
            }
        }

        ArrayList<String> remove=new ArrayList<>();
        // Titles found only on the map are removed, titles found only in the options are added,
        // and titles in both are left untouched, keeping their old position and icon. For example,
        // with markers A, B and mylocation and options B and C, A is removed, C is added, and B
        // and mylocation stay.
        for (String key : checkSet) {
            if (markerByTitle.containsKey(key) && !options.containsKey(key)) {
                if(!key.equals("mylocation")&&!key.equals("startposition")){
                    remove.add(key);
                }
            } else if (!markerByTitle.containsKey(key) && options.containsKey(key)) {
                amap.addMarker(options.get(key));
            }
        }

        // Removal happens after the diff and matches by title, so every marker that shares a
        // removed title is removed.
        for (Marker marker : markerList) {
            if (remove.contains(marker.getTitle())) {
                marker.remove();
            }
        }
    }
}
