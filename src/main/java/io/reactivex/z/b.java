package io.reactivex.z;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.util.AppendOnlyLinkedArrayList;
import io.reactivex.internal.util.NotificationLite;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Serializes access to the onNext, onError and onComplete methods of another Observer.
 *
 * @param <T> the value type
 */
public final class b<T> implements Observer<T>, Disposable {
    /** The wrapped Observer. */
    final Observer<? super T> a_4;
    /** If true, an error is queued after the pending values instead of before them. */
    final boolean b;

    /** The upstream Disposable. */
    Disposable c;

    /** True while a thread is emitting to the wrapped Observer. */
    boolean d;
    /** Events queued while another thread is emitting. */
    AppendOnlyLinkedArrayList<Object> e;
    
    /** Set once a terminal event has been received. */
    volatile boolean f;
    
    /**
     * Construct a b by wrapping the given actual Observer.
     * @param downstream the actual Observer to wrap, not null (not verified)
     */
    public b(Observer<? super T> downstream) {
        this(downstream, false);
    }

    /**
     * Construct a b by wrapping the given actual Observer
     * and optionally delaying the errors till all regular values have been emitted
     * from the internal buffer.
     * @param actual the actual Observer to wrap, not null (not verified)
     * @param delayError if true, errors are emitted after regular values have been emitted
     */
    public b(Observer<? super T> actual, boolean delayError) {
        this.a_4 = actual;
        this.b = delayError;
    }

    @Override
    public void onSubscribe(Disposable s) {
        // validate rejects a second Disposable, so the wrapped Observer sees onSubscribe only
        // once.
        if (DisposableHelper.validate(this.c, s)) {
            c = s;
            a_4.onSubscribe(this);
        }
    }

    @Override
    public void onNext(T t) {
        // This check without the lock is only a shortcut; it is repeated inside the lock because f
        // may change in between.
        if (f) {
            return;
        }
        if (t == null) {
            // A null value cancels upstream and becomes an onError, which is a terminal event.
            c.dispose();
            onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
            return;
        }
        synchronized (this) {
            if (f) {
                return;
            }
            // Another thread is emitting: queue the value for that thread to deliver and return
            // without waiting.
            if (d) {
                AppendOnlyLinkedArrayList<Object> q = e;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    e = q;
                }
                q.add(NotificationLite.next(t));
                return;
            }
            
            // This thread is now the emitter and must drain the queue after its own onNext.
            d = true;
        }
        
        a_4.onNext(t);
        
        // Delivers whatever other threads queued while the onNext above ran.
        b();
    }
    
    @Override
    public void onError(Throwable t) {
        // Errors that arrive after termination go to the global handler rather than being dropped.
        if (f) {
            RxJavaPlugins.onError(t);
            return;
        }
        boolean reportError;
        synchronized (this) {
            if (f) {
                reportError = true;
            } else {
                f = true;
                if (d) {
                    AppendOnlyLinkedArrayList<Object> q = e;
                    if (q == null) {
                        q = new AppendOnlyLinkedArrayList<Object>(4);
                        e = q;
                    }
                    Object err = NotificationLite.error(t);
                    // With delayError the error goes after the queued values; otherwise setFirst
                    // puts it at the head so it is delivered first.
                    if (b) {
                        q.add(err);
                    } else {
                        q.setFirst(err);
                    }
                    return;
                }
                reportError = false;
                d = true;
            }
        }
        
        if (reportError) {
            RxJavaPlugins.onError(t);
            return;
        }
        
        a_4.onError(t);
        // no need to loop because this onError is the last event
    }
    
    @Override
    public void onComplete() {
        if (f) {
            return;
        }
        synchronized (this) {
            if (f) {
                return;
            }
            if (d) {
                AppendOnlyLinkedArrayList<Object> q = e;
                if (q == null) {
                    q = new AppendOnlyLinkedArrayList<Object>(4);
                    e = q;
                }
                q.add(NotificationLite.complete());
                return;
            }
            // Setting the terminal flag and claiming emission in one locked step keeps any later
            // event from being emitted.
            f = true;
            d = true;
        }
        
        a_4.onComplete();
        // no need to loop because this onComplete is the last event
    }
    
    
    
    @Override
    public boolean isDisposed() {
        return c.isDisposed();
    }

    @Override
    public void dispose() {
        c.dispose();
    }

    /** Emits the queued events until the queue is empty or a terminal event was emitted. */
    void b() {
        // Each pass takes the whole queue under the lock and emits it outside the lock. d is
        // cleared only when the queue is found empty, under that same lock, so no queued event is
        // left behind.
        for (;;) {
            AppendOnlyLinkedArrayList<Object> q;
            synchronized (this) {
                q = e;
                if (q == null) {
                    d = false;
                    return;
                }
                e = null;
            }
            
            // accept returns true once a terminal event is delivered. The loop then stops and
            // leaves d set, so nothing further is emitted.
            if (q.accept(a_4)) {
                return;
            }
        }
    }
}
