/*
 * The user's orders as a list of OrderInfoModel.Data, under the inherited code and codeMsg.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class OrderListModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /** the user's paid orders, newest first */
        public List<OrderInfoModel.Data> R1_OrderList;

        public List<OrderInfoModel.Data> getR1_OrderList() {
            return R1_OrderList;
        }
    }
}
