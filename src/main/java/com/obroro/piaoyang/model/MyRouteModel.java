/*
 * A page of the user's rides with pricing terms: the Page counters, the ride list, an int
 * R2_BaseTime and a float R3_Perpice.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class MyRouteModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public Page Page;
        public List<R1_RoutesList> R1_RoutesList;
        /**
         * Primitive, so absent values read as 0 and 0.0.
         */
        public int R2_BaseTime;
        public float R3_Perpice;

        public Page getPage() {
            return Page;
        }

        public List<R1_RoutesList> getR1_RoutesList() {
            return R1_RoutesList;
        }

        public int getR2_BaseTime() {
            return R2_BaseTime;
        }

        public float getR3_Perpice() {
            return R3_Perpice;
        }

        /**
         * Each ride gives its RouteId, its BikeNo and its two times.
         */
        public static class R1_RoutesList implements java.io.Serializable {
            public String RouteId;
            public String BikeNo;
            /**
             * Boxed Longs, so either time may be null, and unboxing a null one in EndTime -
             * StartTime throws NullPointerException.
             */
            public Long StartTime;
            public Long EndTime;

            public String getRouteId() {
                return RouteId;
            }

            public String getBikeNo() {
                return BikeNo;
            }

            public Long getStartTime() {
                return StartTime;
            }

            public Long getEndTime() {
                return EndTime;
            }
        }
    }
}
