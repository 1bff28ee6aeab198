/*
 * State of a ride in progress: distance, ride time, cost, saving, an int status, the bike number
 * and a log id.
 */
package com.obroro.piaoyang.model;

public class RidingModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_Distance;
        public String R2_RideTime;
        public String R3_RideCost;
        public String R4_Save;
        /**
         * The only primitive field, so a missing status reads as 0, which cannot be told apart
         * from a real status of 0.
         */
        public int R5_Status;
        public String R6_BikeNo;
        /**
         * Log id and bike number are text, and the other figures are strings too, so they need
         * parsing before arithmetic.
         */
        public String R7_LogId;

        public String getR1_Distance() {
            return R1_Distance;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public String getR3_RideCost() {
            return R3_RideCost;
        }

        public String getR4_Save() {
            return R4_Save;
        }

        public int getR5_Status() {
            return R5_Status;
        }

        public String getR6_BikeNo() {
            return R6_BikeNo;
        }

        public String getR7_LogId() {
            return R7_LogId;
        }
    }
}
