/*
 * Exposes a private int count that the class never assigns, so it reads 0.
 */
package com.syvolin.cloud.newCloud.device;

public class CounterHolder {

    private int count;
    public int getCount() {
        return count;
    }
}
