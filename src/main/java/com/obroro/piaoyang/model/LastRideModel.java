/*
 * The user's last ride: the bike number with its start and end times.
 */
package com.obroro.piaoyang.model;

public class LastRideModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_BikeNo;
        /**
         * Primitive longs, so a missing time reads as 0 rather than null.
         */
        public long R2_StartTime;
        public long R3_EndTime;

        public String getR1_BikeNo() {
            return R1_BikeNo;
        }

        public long getR2_StartTime() {
            return R2_StartTime;
        }

        public long getR3_EndTime() {
            return R3_EndTime;
        }
    }
}
