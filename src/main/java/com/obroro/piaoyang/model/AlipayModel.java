/*
 * A server answer whose data block carries one string, R1_Certification, alongside the inherited
 * code and codeMsg.
 */
package com.obroro.piaoyang.model;

public class AlipayModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_Certification;

        public String getR1_Certification() {
            return R1_Certification;
        }
    }
}
