package io.reactivex.z;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.util.EndConsumerHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An abstract CompletableObserver that can be disposed.
 */
public abstract class a implements CompletableObserver, Disposable {
    /** The upstream Disposable. */
    final AtomicReference<Disposable> a = new AtomicReference<Disposable>();

    @Override
    public final boolean isDisposed() {
        // DISPOSED is a sentinel, so dispose works even before onSubscribe has stored anything.
        return a.get() == DisposableHelper.DISPOSED;
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(a);
    }

    @Override
    public final void onSubscribe(Disposable d) {
        // setOnce rejects a second Disposable, so b runs at most once per instance.
        if (EndConsumerHelper.setOnce(this.a, d, getClass())) {
            b();
        }
    }

    /**
     * Called once the upstream Disposable is set via onSubscribe.
     */
    protected void b() {
    }

}
