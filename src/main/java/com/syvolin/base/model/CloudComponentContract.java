package com.syvolin.base.model;

/**
 * Devices were added or removed (a gateway and its sub-devices): posted on the EventBus, where the
 * device list listens for it as an Options event. withSubDevices and type say what was bound.
 */
public class CloudComponentContract extends Options {
    public CloudComponentContract() {
        super();
    }

    public CloudComponentContract(boolean withSubDevices, int type) {
        super(withSubDevices, type);
    }
}
