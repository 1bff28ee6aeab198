package com.obroro.piaoyang.model;

import java.io.Serializable;

/**
 * The envelope of every answer of the server: code "10000" is success, codeMsg the text to show.
 */
public class BaseDTOModel implements Serializable {
    public String code;
    public String codeMsg;
}
