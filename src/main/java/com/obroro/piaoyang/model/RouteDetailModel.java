/*
 * Detail of one ride: phone, bike number, ride time, expense, distance and saving as strings, plus
 * the track as a list of points.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class RouteDetailModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Every figure here is a string, so parse it before doing arithmetic.
         */
        public String R1_Phone;
        public String R2_biekNo;
        public String R3_RideTime;
        public String R4_Expense;
        public String R5_Distance;
        public String R6_Save;
        /**
         * Stays null unless filled. Each point is a pair of primitive doubles, so a point with no
         * coordinates reads as 0.0, 0.0.
         */
        public List<R7_Locations> R7_Locations;

        public String getR1_Phone() {
            return R1_Phone;
        }

        public String getR2_biekNo() {
            return R2_biekNo;
        }

        public String getR3_RideTime() {
            return R3_RideTime;
        }

        public String getR4_Expense() {
            return R4_Expense;
        }

        public String getR5_Distance() {
            return R5_Distance;
        }

        public String getR6_Save() {
            return R6_Save;
        }

        public List<R7_Locations> getR7_Locations() {
            return R7_Locations;
        }

        public static class R7_Locations implements java.io.Serializable {
            public double Latitude;
            public double Longitude;

            public double getLatitude() {
                return Latitude;
            }

            public double getLongitude() {
                return Longitude;
            }
        }
    }
}
