package com.obroro.piaoyang.util;

/**
 * A holder that lets several objects share one value, such as a screen's toast.
 */
public class Refer<T> {
    public T obj;
}
