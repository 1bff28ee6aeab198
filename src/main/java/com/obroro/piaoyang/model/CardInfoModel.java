/*
 * Answer for a ride card query. It declares its own code and codeMsg instead of extending
 * BaseDTOModel, and gives each field a getter and setter.
 */
package com.obroro.piaoyang.model;

public class CardInfoModel {
    private String code;
    private String codeMsg;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeMsg() {
        return codeMsg;
    }

    public void setCodeMsg(String codeMsg) {
        this.codeMsg = codeMsg;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * status tells whether a card is held, and info carries its period.
     */
    public static class DataBean {
        /** 1 while the user holds a ride card */
        private int status;
        private InfoBean info;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public InfoBean getInfo() {
            return info;
        }

        public void setInfo(InfoBean info) {
            this.info = info;
        }
    }

    /**
     * Start and end of the held card's period, both kept as text.
     */
    public static class InfoBean {
        /** seconds */
        private String cardstart;
        /**
         * Same form as cardstart but marks the end. Both are strings, so parse them before doing
         * arithmetic or comparing them.
         */
        private String cardend;

        public String getCardstart() {
            return cardstart;
        }

        public void setCardstart(String cardstart) {
            this.cardstart = cardstart;
        }

        public String getCardend() {
            return cardend;
        }

        public void setCardend(String cardend) {
            this.cardend = cardend;
        }
    }
}
