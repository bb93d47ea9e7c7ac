package com.syvolin.babycam;

/**
 * Posted on the app EventBus when the baby controller's heart (motion magnification) button is
 * toggled; the live player (PlayerActivity) turns the magnified view on or off.
 */
public class MotionMagnificationEvent {
    public final boolean enable;

    public MotionMagnificationEvent(boolean enable) {
        this.enable = enable;
    }
}
