/*
 * Hosts a single VoiceListFragment: onCreate inflates the activit_voice_list layout, then adds the
 * fragment to its container view in one committed transaction.
 */
package com.dorvania.yicamera.soundfile

import android.os.Bundle
import com.dorvania.yicamera.R
import com.syvolin.base.ui.BaseActivity

class VoiceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activit_voice_list)

        val f =  VoiceListFragment()

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.add(R.id.container, f)
        ft.commit()
    }
}
