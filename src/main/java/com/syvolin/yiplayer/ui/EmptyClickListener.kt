/*
 * Click listener whose handler is empty, so clicks have no effect.
 */
package com.syvolin.yiplayer.ui

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // do nothing
    }
}
