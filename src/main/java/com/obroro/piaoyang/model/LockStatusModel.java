/*
 * Answer holding one int status; being primitive, an absent value reads as 0.
 */
package com.obroro.piaoyang.model;

public class LockStatusModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public int R1_Status;

        public int getR1_Status() {
            return R1_Status;
        }
    }
}
