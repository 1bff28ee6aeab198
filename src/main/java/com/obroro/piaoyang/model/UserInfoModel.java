/*
 * Response model for the user's profile: the data payload holds a nested user record (photo URL,
 * nickname, phone, ID card) and three more values. Both Data and R1_User implement
 * java.io.Serializable, so the whole payload can go through Java object serialization, as ACache's
 * object entries use it. The getters return the public fields as they are. Setters exist only for
 * the credit, photo URL and nickname, so a screen can update those in a copy it already holds.
 */
package com.obroro.piaoyang.model;

public class UserInfoModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    /**
     * The payload itself; any field the response left out keeps Java's default, null for the
     * strings and the user, 0 for the credit.
     */
    public static class Data implements java.io.Serializable {
        /**
         * The field and its type share a name; Java keeps type and field names apart, so the
         * declaration is valid.
         */
        public R1_User R1_User;
        public String R3_Save;
        public int R4_Credit;
        public String R5_Riding;

        public R1_User getR1_User() {
            return R1_User;
        }

        public String getR3_Save() {
            return R3_Save;
        }

        public int getR4_Credit() {
            return R4_Credit;
        }

        public void setR4_Credit(int R4_Credit) {
            this.R4_Credit = R4_Credit;
        }

        public String getR5_Riding() {
            return R5_Riding;
        }

        public static class R1_User implements java.io.Serializable {
            public String ImageUrl;
            public String Nickname;
            public String Phone;
            public String IdCard;

            public String getImageUrl() {
                return ImageUrl;
            }

            public void setImageUrl(String ImageUrl) {
                this.ImageUrl = ImageUrl;
            }

            public String getNickname() {
                return Nickname;
            }

            public void setNickname(String Nickname) {
                this.Nickname = Nickname;
            }

            public String getPhone() {
                return Phone;
            }

            public String getIdCard() {
                return IdCard;
            }
        }
    }
}
