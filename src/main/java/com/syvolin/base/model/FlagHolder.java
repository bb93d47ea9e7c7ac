/*
 * Holds one boolean, which the no-argument constructor leaves false.
 */
package com.syvolin.base.model;

public class FlagHolder {
    private boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }

    public FlagHolder() {
    }

    public boolean isFlag() {
        return flag;
    }
}
