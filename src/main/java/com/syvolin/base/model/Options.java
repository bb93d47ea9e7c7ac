package com.syvolin.base.model;

/**
 * RefreshAdsEvent subclass whose constructors chain to the two-argument one, using false and 0 as
 * defaults.
 */
public class Options extends com.syvolin.base.event.RefreshAdsEvent {


    public Options() {
        this(false);
    }

    public Options(boolean allow_draw_label) {
        this(allow_draw_label, 0);
    }

    public Options(boolean allow_draw_label, int distance) {

    }
}
