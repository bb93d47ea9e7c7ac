/*
 * Declares an interface with no methods, so implementing it imposes nothing.
 */
package com.syvolin.yiplayer.callback;

public interface PlayerCallback {
}
