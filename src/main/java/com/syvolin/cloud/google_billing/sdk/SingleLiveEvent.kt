/*
 * LiveData that hands each set value to at most one observer call. setValue raises a pending flag,
 * and a wrapped observer forwards the value only if it is first to clear that flag, so other
 * observers and later redeliveries skip it.
 */
package com.syvolin.cloud.google_billing.sdk

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

    // Set whenever a new value is delivered.
    private val pending = AtomicBoolean(false)

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

}
