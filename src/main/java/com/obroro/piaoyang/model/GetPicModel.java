/*
 * Answer whose data is a plain string rather than a nested block.
 */
package com.obroro.piaoyang.model;

public class GetPicModel extends BaseDTOModel {
    public String data;

    public String getData() {
        return data;
    }
}
