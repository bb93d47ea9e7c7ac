/*
 * A type constructed from a width and a height, with no fields or other members.
 */
package com.syvolin.yiplayer;

public class Dimension {
    public Dimension(int width, int height) {
    }
}
