/*
 * Answer to making a reservation: one boxed Long timestamp, which is null when absent.
 */
package com.obroro.piaoyang.model;

public class ReserveModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public Long R1_Timestamp;

        public Long getR1_Timestamp() {
            return R1_Timestamp;
        }
    }
}
