/*
 * Popup dismiss listener with an empty handler; dismissal triggers nothing extra.
 */
package com.syvolin.yiplayer.ui

import android.widget.PopupWindow

internal object NoOpDismissListener : PopupWindow.OnDismissListener {
    override fun onDismiss() {
    }
}
