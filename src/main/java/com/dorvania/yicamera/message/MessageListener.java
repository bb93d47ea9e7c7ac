/*
 * Idle callback for MessageQueue; the default implementation ignores it.
 */
package com.dorvania.yicamera.message;

public class MessageListener {
    public void onIdleChanged(boolean isIdle) {
    }
}
