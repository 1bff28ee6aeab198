/*
 * A mutable holder for one URL string.
 */
package com.obroro.piaoyang.model;

public class Pics {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
