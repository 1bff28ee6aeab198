// Part of the stand-ins for AMap's location and search services (their servers can't be reached
// here): the places they answer from, read from places.txt beside this file. See README.
package com.amap.api.services.core;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class Places {
    public static final class Place {
        public final String name, type, city, district, street;
        public final LatLonPoint point;

        Place(String[] f) {
            name = f[0];
            type = f[1];
            city = f[2];
            district = f[3];
            street = f[4];
            point = new LatLonPoint(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
        }

        public String address() {
            return district + street;
        }

        public float distanceTo(LatLonPoint p) {
            return AMapUtils.calculateLineDistance(new LatLng(point.getLatitude(), point.getLongitude()),
                    new LatLng(p.getLatitude(), p.getLongitude()));
        }
    }

    private static List<Place> all;

    public static synchronized List<Place> all() {
        if (all == null) {
            all = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Places.class.getResourceAsStream("places.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.startsWith("#") && !line.trim().isEmpty()) {
                        all.add(new Place(line.split("\\|")));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    /**
     * The places, nearest to the point first.
     */
    public static List<Place> byDistance(final LatLonPoint point) {
        List<Place> sorted = new ArrayList<>(all());
        Collections.sort(sorted, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Float.compare(a.distanceTo(point), b.distanceTo(point));
            }
        });
        return sorted;
    }
}
