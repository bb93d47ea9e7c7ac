package com.dorvania.yicamera.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.syvolin.base.h5.H5Activity

/**
 * Plain web page screen for the help and FAQ addresses: the app's H5Activity, which loads the
 * "path" extra, under the title that the caller gives.
 */
@Route(path = "/app/web/view")
class WebViewActivity : H5Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("title")
        if (!title.isNullOrEmpty()) {
            setTitle(title)
        }
    }

    companion object {
        @JvmStatic
        fun launch(context: Context, title: String?, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("path", url)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
