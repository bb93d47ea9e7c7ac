/*
 * Carries no data, and its only constructor takes no arguments and does nothing.
 */
package com.syvolin.cloud.beans;

public class CloudPlaceholder {
    public CloudPlaceholder() {}
}
