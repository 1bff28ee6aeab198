/*
 * A server answer whose data block holds a single string, also named data, under the inherited
 * code and codeMsg.
 */
package com.obroro.piaoyang.model;

public class BOderModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String data;

        public String getData() {
            return data;
        }
    }
}
