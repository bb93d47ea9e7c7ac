/*
 * getUrl returns the private url field, which no member here assigns.
 */
package com.syvolin.base.model;

public class UrlHolder {
    private String url;

    public String getUrl() {
        return url;
    }
}
