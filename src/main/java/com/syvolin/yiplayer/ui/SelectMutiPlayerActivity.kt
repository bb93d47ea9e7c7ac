/*
 * Full-screen activity whose whole content is a DevicePickFragment. A QUARTER_INFO serializable
 * extra on the launching intent is copied into the fragment's arguments under the same key.
 */
package com.syvolin.yiplayer.ui

import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.syvolin.base.ui.BaseActivity

class SelectMutiPlayerActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        var fragment: Fragment = DevicePickFragment()
        // Without this extra, the fragment is given no arguments bundle at all.
        if (intent.hasExtra("QUARTER_INFO")){
            val bundle = Bundle()
            bundle.putSerializable("QUARTER_INFO", intent.getSerializableExtra(
                "QUARTER_INFO"))
            fragment.arguments = bundle
        }
        supportFragmentManager.beginTransaction().let {
            // Replacing android.R.id.content puts the fragment in the window's root container, so
            // no layout file is needed.
            it.replace(android.R.id.content, fragment)
            it.commit()
        }
    }
}
