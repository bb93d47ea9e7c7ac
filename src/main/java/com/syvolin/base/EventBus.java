package com.syvolin.base;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app-wide event bus: post(event) hands the event to everyone observing its class at that
 * moment. One bus serves every name the app gives it (AppEventBus, RxBus, LocalBroadcaster ...).
 */
public class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus getDefault() {
        return INSTANCE;
    }

    public static EventBus getLocalBroadcaster() {
        return INSTANCE;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public void post2(Object event) {
        post(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        return toObservable(eventType);
    }

    public <T> Observable<T> listen(Class<T> eventType) {
        return toObservable(eventType);
    }
}
