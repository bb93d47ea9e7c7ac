/*
 * Wraps one label string in a public, mutable field set by the constructor.
 */
package com.syvolin.cloud.beans;

public class CloudLabel {
    public String label;

    public CloudLabel(String label) {
        this.label = label;
    }
}
