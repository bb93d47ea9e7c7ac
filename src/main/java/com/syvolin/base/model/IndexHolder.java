/*
 * Mutable holder whose public index field can be read and written directly.
 */
package com.syvolin.base.model;

public class IndexHolder {
    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
};
