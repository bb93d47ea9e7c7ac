/*
 * Base bottom-anchored dialog fragment whose subclasses supply a layout and may override the
 * width, height, gravity and animation hooks. onCreateView inflates getLayoutId(), and onStart
 * then applies the hooks to the dialog window: transparent background, no decor padding, no cancel
 * on outside touch. showSafely is the guarded way to show it, and scopeProvider gives Rx chains a
 * scope that ends at ON_DESTROY.
 */
package com.syvolin.base.ui

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.BaseApplication
import com.syvolin.base.R
import com.syvolin.base.log.AppLogger
import com.syvolin.base.util.ScreenUtils
import com.syvolin.log.AntsLog

abstract class BaseDialogFragment : DialogFragment() {

    /**
     * Created when the fragment is constructed; subscriptions bound to it are disposed when the
     * fragment reaches ON_DESTROY.
     */
    protected val scopeProvider: AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(
        this,
        Lifecycle.Event.ON_DESTROY
    )

    /**
     * Defaults to the screen's short side, so the dialog spans the portrait width in either
     * orientation.
     */
    open fun getDialogWidth(): Int {
        return ScreenUtils.getScreenShortSide(BaseApplication.getInstance())
    }

    abstract fun getLayoutId(): Int

    /**
     * Zero means keep the window's default animation; see the check in onStart.
     */
    open fun getAnimationStyle(): Int {
        return 0
    }

    open fun getGravity(): Int {
        return Gravity.BOTTOM
    }

    /**
     * Does nothing for a null or finishing activity, and an IllegalStateException thrown while
     * committing the show transaction is printed rather than rethrown.
     */
    open fun showSafely(activity: FragmentActivity?) {
        if (activity == null) {
            return
        }
        if (activity.isFinishing) {
            return
        }
        AntsLog.d("BaseDialogFragment", "-------------------- show : ${javaClass.simpleName}")
        try {
            // Shows through a fresh transaction with a null tag, so the dialog cannot later be
            // found by tag.
            show(activity.supportFragmentManager.beginTransaction(), null)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        AppLogger.debug("${javaClass.simpleName}:onAttach")
        if (activity is BaseActivity) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The two-argument inflate attaches the view to container whenever container is non-null.
        return inflater.inflate(getLayoutId(), container)
    }

    override fun onStart() {
        super.onStart()
        // The window attributes are set here rather than in onCreateView; dialog!! throws if this
        // fragment has no dialog.
        dialog!!.setCanceledOnTouchOutside(false)

        val window = dialog?.window
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.color.transparent))
        window?.decorView?.setPadding(0, 0, 0, 0)
        val attributes = window?.attributes
        attributes?.gravity = getGravity()
        attributes?.width = getDialogWidth()
        attributes?.height = getDialogHeight()

        // A style is applied only when a subclass returns a non-zero resource.
        if (getAnimationStyle() != 0) {
            attributes?.windowAnimations = getAnimationStyle()
        }

        // The attributes are assigned back so the window picks up the changed gravity, size and
        // animation.
        window?.attributes = attributes
    }

    open fun getDialogHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
