/*
 * Returns true for every touch, so the view it is set on consumes all touch events and none pass
 * further.
 */
package com.dorvania.yicamera.fragment

import android.view.MotionEvent
import android.view.View

/**
 * 消费触摸事件监听器
 */
class ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        return true
    }
}
