/*
 * Holds one mutable count that callers share by reference.
 */
package com.dorvania.yicamera.bean;

public class Counter {
    public int count;
}
