/*
 * Base fragment that exposes a lazily created AutoDispose scope ending at ON_DESTROY, so Rx chains
 * bound to it are disposed with the fragment.
 */
package com.syvolin.base.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

/**
 * 用来关联 fragment 生命周期的断开，用于Rx链式调用
 *
 */
abstract class AutoDisposeFragment : Fragment() {

    /**
     * Built on first access, so reading it before the fragment has a lifecycle owner is the
     * caller's concern.
     */
    val scopeProvider by lazy { AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY) }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
