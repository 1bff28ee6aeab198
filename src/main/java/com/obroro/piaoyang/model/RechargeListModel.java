/*
 * Recharge amounts as a list of Integer.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class RechargeListModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /** the amounts offered, in yuan */
        public List<Integer> R1_Amounts;

        /**
         * Boxed Integers, so a null element throws when unboxed into an int.
         */
        public List<Integer> getR1_Amounts() {
            return R1_Amounts;
        }
    }
}
