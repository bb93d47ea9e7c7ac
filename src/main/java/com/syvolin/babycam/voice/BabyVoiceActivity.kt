/*
 * Screen that shows BabyVoiceListFragment inside its container view.
 */
package com.syvolin.babycam.voice

import android.os.Bundle
import com.syvolin.babycam.R
import com.syvolin.base.ui.BaseActivity

class BabyVoiceActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activit_baby_voice_list)
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would create a duplicate.
        if (savedInstanceState != null) return
        val fragment = BabyVoiceListFragment()
        supportFragmentManager.beginTransaction().apply {
            add(R.id.container, fragment)
            commit()
        }
    }
}
