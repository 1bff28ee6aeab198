/*
 * Credit summary with the total, the evaluation time and the change, each kept as a string.
 */
package com.obroro.piaoyang.model;

public class MyCreditModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_TotalCredit;
        public String R2_EvaluateTime;
        /**
         * Kept as text like the total, so both need parsing before arithmetic.
         */
        public String R3_CreditChange;

        public String getR1_TotalCredit() {
            return R1_TotalCredit;
        }

        public String getR2_EvaluateTime() {
            return R2_EvaluateTime;
        }

        public String getR3_CreditChange() {
            return R3_CreditChange;
        }
    }
}
