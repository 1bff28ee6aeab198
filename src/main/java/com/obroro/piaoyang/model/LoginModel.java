/*
 * Login answer with a user id, access token, certification and foregift, under the inherited code
 * and codeMsg.
 */
package com.obroro.piaoyang.model;

public class LoginModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        public String R1_UserId;
        /**
         * All four values are strings, so compare them with equals, not ==.
         */
        public String R2_AccessToken;
        public String R3_Certification;
        public String R4_Foregift;

        public String getR1_UserId() {
            return R1_UserId;
        }

        public String getR2_AccessToken() {
            return R2_AccessToken;
        }

        public String getR3_Certification() {
            return R3_Certification;
        }

        public String getR4_Foregift() {
            return R4_Foregift;
        }
    }
}
