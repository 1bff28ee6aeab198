/*
 * Answer about an existing reservation: latitude and longitude as strings, plus a timestamp.
 */
package com.obroro.piaoyang.model;

public class CheckReserveModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R2_Latitude;
        public String R3_Longitude;
        /**
         * A boxed Long, so it stays null when absent, and unboxing it would throw.
         */
        public Long R4_Timestamp;

        public String getR2_Latitude() {
            return R2_Latitude;
        }

        public String getR3_Longitude() {
            return R3_Longitude;
        }

        public Long getR4_Timestamp() {
            return R4_Timestamp;
        }
    }
}
