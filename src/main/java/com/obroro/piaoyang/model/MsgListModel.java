/*
 * A list of messages, each with a title, intro, image URL and detail as strings.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class MsgListModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements java.io.Serializable {
        /**
         * Stays null unless filled, so check it before iterating.
         */
        public List<R1_MsgList> R1_MsgList;

        public List<R1_MsgList> getR1_MsgList() {
            return R1_MsgList;
        }

        /**
         * Each entry is Serializable like its holder, so the whole Data can be written out.
         */
        public static class R1_MsgList implements java.io.Serializable {
            public String MsgTitle;
            public String MsgIntro;
            public String ImgUrl;
            public String Detail;

            public String getMsgTitle() {
                return MsgTitle;
            }

            public String getMsgIntro() {
                return MsgIntro;
            }

            public String getImgUrl() {
                return ImgUrl;
            }

            public String getDetail() {
                return Detail;
            }
        }
    }
}
