/*
 * Has no fields, so an instance carries no data beyond its type.
 */
package com.syvolin.cloud.beans;

public class EmptyBean {
    public EmptyBean() {}
}
