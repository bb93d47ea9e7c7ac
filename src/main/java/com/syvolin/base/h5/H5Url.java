/*
 * Holds one public URL string; the constructor stores whatever it gets, including null.
 */
package com.syvolin.base.h5;

public class H5Url {

    public String url = "";

    public H5Url(String url) {
        this.url = url;
    }

}
