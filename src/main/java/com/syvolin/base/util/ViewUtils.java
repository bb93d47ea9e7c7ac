/*
 * Supplies null and main-thread guards and binds debounced click handlers. Each view is wrapped in
 * an RxJava Observable whose subscribe step installs a click listener. The stream is throttled so
 * that only the first click in each 500 ms window reaches the action. Subscribing runs that step
 * at once, so bindDebouncedClick must be called from the main thread.
 */
package com.syvolin.base.util;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class ViewUtils {
    public static <T> T checkNotNull(T instance, String message) {
        if (instance == null) {
            throw new NullPointerException(message);
        }
        return instance;
    }

    public static void assertMainThread() {
        // A thread without a looper gets null from myLooper, so it fails this check as well.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(
                    "Must be called from the main thread. Was: " + Thread.currentThread());
        }
    }

    public interface ClickAction<T> {
        void onClicked(T t);
    }

    public static void bindDebouncedClick(final ClickAction<View> action, View... views) {
        for (View view : views) {
            // throttleFirst lets the first click through and drops any click within the next 500
            // ms, so clicks at 0, 200 and 600 ms reach the action at 0 and 600.
            onClick(view).throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe(new io.reactivex.functions.Consumer<View>() {
                @Override
                public void accept(View view) throws Exception {
                    action.onClicked(view);
                }
            });
        }
    }

    private static io.reactivex.Observable<View> onClick(View view) {
        checkNotNull(view, "view == null");
        return io.reactivex.Observable.create(new ClickObservable(view));
    }

    private static class ClickObservable implements io.reactivex.ObservableOnSubscribe<View> {
        private View view;

        public ClickObservable(View view) {
            this.view = view;
        }

        @Override
        public void subscribe(final io.reactivex.ObservableEmitter<View> emitter) throws Exception {
            // The view's listener is set here, so this runs on the main thread or throws.
            assertMainThread();
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emit only while the subscriber is still attached
                    if (!emitter.isDisposed()) {
                        emitter.onNext(view);
                    }
                }
            };
            // This replaces any click listener the view already had.
            view.setOnClickListener(clickListener);
        }
    }
}
