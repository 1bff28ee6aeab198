/*
 * One page of credit history: the Page counters plus a list of entries. Each entry has a remark, a
 * time, a type and a Scorc, all as strings.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class CreditHistoryModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public Page Page;
        /**
         * Stays null unless filled, so check it before iterating.
         */
        public List<R1_CreditList> R1_CreditList;

        public Page getPage() {
            return Page;
        }

        public List<R1_CreditList> getR1_CreditList() {
            return R1_CreditList;
        }

        public static class R1_CreditList implements java.io.Serializable {
            public String Remark;
            public String Time;
            public String Type;
            /**
             * Scorc is kept as text; parse it before any arithmetic.
             */
            public String Scorc;

            public String getRemark() {
                return Remark;
            }

            public String getTime() {
                return Time;
            }

            public String getType() {
                return Type;
            }

            public String getScorc() {
                return Scorc;
            }
        }
    }
}
