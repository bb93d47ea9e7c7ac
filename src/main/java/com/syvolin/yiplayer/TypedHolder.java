/*
 * Marker interface with a type parameter T and no members.
 */
package com.syvolin.yiplayer;

public interface TypedHolder<T> {
}
