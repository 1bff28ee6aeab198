/*
 * The ride cards on offer, each with an id, a price and a length in days. It declares its own code
 * and codeMsg rather than extending the BaseDTOModel envelope.
 */
package com.obroro.piaoyang.model;

import java.util.List;

public class CardListModel {
    private String code;
    private String codeMsg;
    private List<DataBean> data;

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

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String id;
        /**
         * price and day come as strings. Convert them before comparing or summing, since "10"
         * sorts before "9" as text.
         */
        private String price;
        /** days the card lasts */
        private String day;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getDay() {
            return day;
        }

        public void setDay(String day) {
            this.day = day;
        }
    }
}
