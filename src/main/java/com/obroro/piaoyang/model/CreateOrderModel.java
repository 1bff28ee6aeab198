/*
 * Answer to creating an order, with two strings, R1_OrderInfo and R2_OrderNo, under the inherited
 * code and codeMsg.
 */
package com.obroro.piaoyang.model;

public class CreateOrderModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_OrderInfo;
        public String R2_OrderNo;

        public String getR1_OrderInfo() {
            return R1_OrderInfo;
        }

        public String getR2_OrderNo() {
            return R2_OrderNo;
        }
    }
}
