package com.syvolin.base;

/** Another name under which some files reach the one app-wide {@link EventBus}. */
public final class RxBus {

    private RxBus() {
    }

    public static EventBus getInstance() {
        return EventBus.getInstance();
    }

    public static EventBus getDefault() {
        return EventBus.getInstance();
    }
}
