/*
 * Response model for the account's state: six values, all kept as strings, read through plain
 * getters. Balances and totals therefore arrive as text and must be parsed before any arithmetic.
 */
package com.obroro.piaoyang.model;

public class UserStatusModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Every value is a String, so a missing one is null rather than 0.
         */
        public String R1_Status;
        public String R2_RefundType;
        public String R3_Balance;
        public String R4_AllRecharge;
        public String R5_AllGive;
        public String R6_AllUse;

        public String getR1_Status() {
            return R1_Status;
        }

        public String getR2_RefundType() {
            return R2_RefundType;
        }

        public String getR3_Balance() {
            return R3_Balance;
        }

        public String getR4_AllRecharge() {
            return R4_AllRecharge;
        }

        public String getR5_AllGive() {
            return R5_AllGive;
        }

        public String getR6_AllUse() {
            return R6_AllUse;
        }
    }
}
