/*
 * A page of the user's coupons: the Page counters plus entries whose FreeTime and EndTime are
 * strings.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class MyCouponModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Read PageIndex against TotalPage to decide whether another page exists.
         */
        public Page Page;
        public List<R1_CouponList> R1_CouponList;

        public Page getPage() {
            return Page;
        }

        public List<R1_CouponList> getR1_CouponList() {
            return R1_CouponList;
        }

        public static class R1_CouponList implements java.io.Serializable {
            public String FreeTime;
            public String EndTime;

            public String getFreeTime() {
                return FreeTime;
            }

            public String getEndTime() {
                return EndTime;
            }
        }
    }
}
