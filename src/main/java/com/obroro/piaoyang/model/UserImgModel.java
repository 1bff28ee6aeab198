/*
 * Answer holding one string, R1_ImageUrl, the address of the user's image.
 */
package com.obroro.piaoyang.model;

public class UserImgModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_ImageUrl;

        public String getR1_ImageUrl() {
            return R1_ImageUrl;
        }
    }
}
