/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.syvolin.cloud.e911.model;

public class AddressInfo2 {
}
