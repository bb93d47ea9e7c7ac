/*
 * Mutable holder exposing a public position, set from the constructor argument.
 */
package com.syvolin.base.model;

public class PositionHolder {
    public int position;

    public PositionHolder(int index) {
        this.position = index;
    }
}
