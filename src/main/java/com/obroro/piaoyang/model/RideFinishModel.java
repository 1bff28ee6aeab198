/*
 * Summary of a finished ride: amount, ride time, route id, gift, balance, end position,
 * destination, range and TickInfo, mostly as strings.
 */
package com.obroro.piaoyang.model;

public class RideFinishModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Amount and balance are strings, so parse them before comparing; as text, "10.5" sorts
         * before "9".
         */
        public String R1_Amount;
        public String R2_RideTime;
        public String R3_RouteId;
        public String R4_Gift;
        public String R5_Balance;
        /**
         * The nested type shares the field's name. getR6_Position returns it, and its coordinates
         * are primitive doubles that read 0.0 when absent.
         */
        public R6_Position R6_Position;
        public String R7_Destination;
        public String R8_Range;
        public String TickInfo;

        public String getR1_Amount() {
            return R1_Amount;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public String getR3_RouteId() {
            return R3_RouteId;
        }

        public String getR4_Gift() {
            return R4_Gift;
        }

        public String getR5_Balance() {
            return R5_Balance;
        }

        public R6_Position getR6_Position() {
            return R6_Position;
        }

        public String getR7_Destination() {
            return R7_Destination;
        }

        public String getR8_Range() {
            return R8_Range;
        }

        public String getTickInfo() {
            return TickInfo;
        }

        public static class R6_Position implements java.io.Serializable {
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
