/*
 * Bikes near a point, each with a number, coordinates and text fields for gift, power and
 * destination.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class NearbyBikeModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public List<R1_BikeList> R1_BikeList;

        public List<R1_BikeList> getR1_BikeList() {
            return R1_BikeList;
        }

        public static class R1_BikeList implements java.io.Serializable {
            public String BikeNo;
            /**
             * Primitive doubles, so a bike without coordinates shows as 0.0, 0.0 rather than null.
             */
            public double Latitude;
            public double Longitude;
            /**
             * HasGift is text rather than a boolean, and Destination is one string, while Bike
             * takes a boolean and a list, so each needs converting.
             */
            public String HasGift;
            public String Power;
            public String Destination;

            public String getBikeNo() {
                return BikeNo;
            }

            public double getLatitude() {
                return Latitude;
            }

            public double getLongitude() {
                return Longitude;
            }

            public String getHasGift() {
                return HasGift;
            }

            public String getPower() {
                return Power;
            }

            public String getDestination() {
                return Destination;
            }
        }
    }
}
