/*
 * Shown after a baby camera is paired; its next button opens BabyInfoEditActivity for the same
 * device and closes this page.
 */
package com.dorvania.yicamera.activity.camera.setting

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.dorvania.yicamera.R
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoEditActivity
import com.syvolin.base.ui.BaseActivity

class BabyCamBindedSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_babycam_paired)

        findViewById<TextView>(R.id.next).setOnClickListener {
            val intent = Intent(this, BabyInfoEditActivity::class.java)
            intent.putExtra("uid", getIntent().getStringExtra("uid"))
            intent.putExtra("baby_id", BabyInfo.BABYID_NOTSET)
            startActivityForResult(intent,1111)
            // finish runs right after the start, so going back from the edit page does not return
            // here.
            finish()

        }
    }
}
