/*
 * Hosts a single player reached through the /iot/video_player route. It copies selected intent
 * extras into a PlayerFragment that fills the content area. When opened from the multi-screen
 * view, it locks landscape and back leaves directly; otherwise back in landscape first rotates to
 * portrait. While resumed, it keeps the screen on and hides any floating player window.
 */
package com.syvolin.yiplayer.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.dorvania.yicamera.base.SuspendPlayerWindow
import com.syvolin.base.ui.BaseActivity

@Route(path = "/iot/video_player")
open class PlayerActivity : BaseActivity() {
    lateinit var playerFragment: PlayerFragment
    private var fromMultiScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The literal comes first, so a missing extra gives false.
        fromMultiScreen = "/muti/fullscreen" == intent.getStringExtra("INTENT_FROM")
        if (fromMultiScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        playerFragment = PlayerFragment()
        // Missing string extras go in as null; booleans default to false and alert_time to -1.
        val bundle = Bundle().apply {
            putString("CLOUD_INTRO_PATH", intent.getStringExtra("CLOUD_INTRO_PATH"))
            putString("uid", intent.getStringExtra("uid"))
            putBoolean(
                "is_need_pin_code",
                intent.getBooleanExtra("is_need_pin_code", false)
            )
            putBoolean(
                "FROM_CLOUD",
                intent.getBooleanExtra(
                    "FROM_CLOUD",
                    false
                )
            )
            putLong("alert_time", intent.getLongExtra("alert_time", -1))
            // Derived from INTENT_FROM rather than copied, so the fragment sees the same flag that
            // locked orientation.
            putBoolean(
                "FROM_MULTI",
                fromMultiScreen
            )
            putBoolean(
                "SUPPORT_PTZ",
                intent.getBooleanExtra("SUPPORT_PTZ", false)
            )
            putBoolean(
                "WIFI_AP",
                intent.getBooleanExtra("WIFI_AP", false)
            )
            putString("DID", intent.getStringExtra("DID"))
            putBoolean(
                "SUPPORT_LIGHT",
                intent.getBooleanExtra("SUPPORT_LIGHT", false)
            )
        }
        playerFragment.arguments = bundle
        supportFragmentManager.beginTransaction().apply {
                // No layout is set; the fragment goes straight into the window's content view.
                replace(android.R.id.content, playerFragment)
                commit()
            }
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (SuspendPlayerWindow.isShowing()) {
            SuspendPlayerWindow.hide(this)
        }
    }

    override fun onBackPressed() {
        // Example: in landscape and not from multi-screen, the first back switches to portrait and
        // the second finishes. From multi-screen it finishes at once in any orientation.
        val portrait = Configuration.ORIENTATION_PORTRAIT == resources.configuration.orientation
        if (portrait || fromMultiScreen) {
            super.onBackPressed()
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reaching the activity are forwarded to the fragment, which onCreate must already
        // have created.
        playerFragment.onActivityResult(requestCode, resultCode, data)
    }
}
