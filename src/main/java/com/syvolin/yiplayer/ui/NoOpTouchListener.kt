/*
 * Touch listener that returns false, so the event is not consumed here.
 */
package com.syvolin.yiplayer.ui

import android.view.MotionEvent
import android.view.View

internal object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
