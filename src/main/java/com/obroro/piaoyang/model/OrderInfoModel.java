/*
 * One order, with its payment, amount, pay type and pay time, all strings.
 */
package com.obroro.piaoyang.model;

public class OrderInfoModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    /**
     * This type is also the element type of OrderListModel's list, so a change here alters both
     * answers.
     */
    public static class Data implements java.io.Serializable {
        public String P1_Payment;
        public String P2_Amount;
        public String P3_PayType;
        public String P4_PayTime;

        public String getP1_Payment() {
            return P1_Payment;
        }

        public String getP2_Amount() {
            return P2_Amount;
        }

        public String getP3_PayType() {
            return P3_PayType;
        }

        public String getP4_PayTime() {
            return P4_PayTime;
        }
    }
}
