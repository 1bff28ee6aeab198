/*
 * Invitation answer with R1_Invitation and Sendnum, both strings.
 */
package com.obroro.piaoyang.model;

public class MyInvitationModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_Invitation;
        /**
         * Sendnum is text, so parse it before counting with it.
         */
        public String Sendnum;

        public String getR1_Invitation() {
            return R1_Invitation;
        }

        public String getSendnum() {
            return Sendnum;
        }
    }
}
