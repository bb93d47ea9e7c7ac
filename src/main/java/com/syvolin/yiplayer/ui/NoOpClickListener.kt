/*
 * Click listener with an empty handler, so every click is ignored.
 */
package com.syvolin.yiplayer.ui

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
