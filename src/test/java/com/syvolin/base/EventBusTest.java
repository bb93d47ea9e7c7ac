/*
 * Checks that an event reaches only the observers of its own class, whichever bus object posts it.
 * Two Markers and one Token go through four different objects, and the observers are counted.
 * After a dispose, the Marker observer gets nothing more.
 */
package com.syvolin.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

public class EventBusTest {

    static class Marker {
    }

    static class Token {
    }

    @Test
    public void anEventPostedUnderAnyNameReachesTheObserversOfItsClassOnly() {
        List<Object> markers = new ArrayList<>();
        List<Object> tokens = new ArrayList<>();
        Disposable a = EventBus.getInstance().observe(Marker.class).subscribe(markers::add);
        Disposable b = RxBus.getInstance().toObservable(Token.class).subscribe(tokens::add);

        AppEventBus.getInstance().post(new Marker());
        EventBus.getLocalBroadcaster().post2(new Token());
        MessageBus.getInstance().post(new Marker());

        // The Marker observer gets two events, one posted through AppEventBus and one through
        // MessageBus. The Token observer gets only the one Token.
        assertEquals(2, markers.size());
        assertEquals(1, tokens.size());

        a.dispose();
        // After a was disposed, this post must not reach markers, so its count stays 2.
        EventCenter.getInstance().post(new Marker());
        assertEquals(2, markers.size());
        b.dispose();
    }
}
