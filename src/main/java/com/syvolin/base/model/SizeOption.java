/*
 * Its constructor accepts a size but stores it in no field.
 */
package com.syvolin.base.model;

public class SizeOption {
    public SizeOption(int size) {
    }
}
