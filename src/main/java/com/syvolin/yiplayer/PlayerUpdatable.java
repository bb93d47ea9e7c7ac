/*
 * Optional refresh hook; the combined player calls update only on engines implementing it.
 */
package com.syvolin.yiplayer;

public interface PlayerUpdatable {
    void update();
}
