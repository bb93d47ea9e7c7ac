package com.syvolin.base;

/** Another name under which some files reach the one app-wide {@link EventBus}. */
public final class EventDispatcher {

    private EventDispatcher() {
    }

    public static EventBus getInstance() {
        return EventBus.getInstance();
    }
}
