/*
 * Hosts a FaceListFragment for the intent's uid and switches between a browsing title bar and an
 * editing title bar plus a download bar. enterEditMode and exitEditMode swap the two title
 * layouts, attach or detach the inflated download view and turn the fragment's select mode on or
 * off. updateTitle turns a selection count into the title text, the download button's enabled
 * state and the allChosen flag. The download and select-all buttons forward to the fragment's
 * saveData and selectAll.
 */
package com.dorvania.yicamera.activity.album

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.fragment.FaceListFragment
import com.dorvania.yicamera.util.AlbumManager
import com.dorvania.yicamera.util.ScreenUtils
import com.syvolin.base.ui.BaseActivity

class FaceAlbumActivity : BaseActivity(), View.OnClickListener {
    /**
     * Lives inside downloadView, which is inflated once and attached to albumLayout only while
     * editing.
     */
    private var downloadButton: View? = null
    /**
     * Tracks whether everything is selected; flipped by albumAllChoose and reset by exitEditMode
     * and updateTitle.
     */
    private var allChosen = false
    private lateinit var albumFragment: FaceListFragment
    private var downloadView: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faces_album)


        intent.getBooleanExtra("IS_VIDEO", false)
        val uid = intent.getStringExtra("uid")
        albumFragment = FaceListFragment()
        val bundle = Bundle()
        bundle.putString("uid", uid)
        albumFragment.arguments = bundle
        // The fragment gets the uid through its arguments; getStringExtra yields null if the
        // caller omitted "uid".
        supportFragmentManager.beginTransaction().replace(R.id.albumFrame, albumFragment).commit()



        // Inflated without a parent, so its size comes from the layout params given in
        // enterEditMode.
        downloadView = LayoutInflater.from(this).inflate(R.layout.album_download, null)
        downloadButton = downloadView?.findViewById(R.id.albumDownload)

        //注册监听者
        findViewById<ImageView>(R.id.imageBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.imageEdit).setOnClickListener(this)
        findViewById<TextView>(R.id.albumCancel).setOnClickListener(this)
        downloadButton?.setOnClickListener(this)
        // Stays disabled until updateTitle sees a positive count.
        downloadButton?.isEnabled = false
        findViewById<TextView>(R.id.albumAllChoose).setOnClickListener(this)
    }
    override fun onBackPressed() {
        // While the edit title bar is visible, back leaves edit mode instead of closing the
        // activity.
        if (findViewById<RelativeLayout>(R.id.titleLayoutEdit).visibility == View.VISIBLE) {
            exitEditMode()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Restores browsing state: it clears allChosen, resets both labels, re-enables imageEdit,
     * disables albumAllChoose, detaches the download view and ends fragment select mode.
     */
    fun exitEditMode() {
        allChosen = false
        findViewById<TextView>(R.id.albumTitle).setText(R.string.album_choose)
        findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_selecte_allSelected)

        findViewById<ImageView>(R.id.imageEdit).isEnabled = true
        findViewById<TextView>(R.id.albumAllChoose).isEnabled = false
        findViewById<RelativeLayout>(R.id.titleLayoutShow).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.titleLayoutEdit).visibility = View.GONE
        findViewById<LinearLayout>(R.id.albumLayout).removeView(downloadView)
        albumFragment.setSelectMode(false)
    }

    override fun onClick(v: View?) {
        when (v) {
            findViewById<View>(R.id.imageBack) -> {
                onBackPressed()
            }
            findViewById<View>(R.id.imageEdit) -> {
                enterEditMode()
            }
            findViewById<View>(R.id.albumCancel) -> {
                exitEditMode()
            }
            downloadButton -> {
                albumFragment.saveData()
            }
            findViewById<View>(R.id.albumAllChoose) -> {
                allChosen = !allChosen
                albumFragment.selectAll(allChosen)
            }
            else -> {
            }
        }
    }

    /**
     * Negative counts are clamped to 0. With photoCount 10, a count of 10 shows the select-all
     * title, relabels the button to select-none and sets allChosen. A count of 3 shows the
     * formatted title and resets the button label if allChosen was set. A count of 0 shows the
     * plain title and disables download.
     */
    fun updateTitle(choseCount: Int) {
        var choseCount = choseCount
        if (choseCount < 0) {
            choseCount = 0
        }
        var title = getString(R.string.album_choose)
        var photoNum = 0
        if (choseCount > 0) {
            photoNum = AlbumManager.getInstance().photoCount
            title = getString(R.string.album_choose_photo_num)
            title = String.format(title, choseCount)
            downloadButton?.isEnabled = true

        } else {
            downloadButton?.isEnabled = false
            title = getString(R.string.album_choose)
        }

        if (choseCount > 0 && choseCount == photoNum) {
            findViewById<TextView>(R.id.albumTitle).setText(R.string.alert_select_all)
            findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_select_none)
            allChosen = true
        } else {
            if (allChosen) {
                allChosen = false

                findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_selecte_allSelected)
            }
            findViewById<TextView>(R.id.albumTitle).setText(title)
        }
    }

    private fun enterEditMode() {
        // imageEdit is disabled first, so edit mode cannot be entered twice while downloadView is
        // attached; adding a view that already has a parent throws.
        findViewById<ImageView>(R.id.imageEdit).isEnabled = false
        findViewById<TextView>(R.id.albumAllChoose).isEnabled = true
        findViewById<RelativeLayout>(R.id.titleLayoutShow).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.titleLayoutEdit).visibility = View.VISIBLE
        // The download bar spans the full width and is 45dp tall, converted to pixels by
        // ScreenUtils.dpToPx.
        var lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(45f))
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        findViewById<LinearLayout>(R.id.albumLayout).addView(downloadView, lp)
        albumFragment.setSelectMode(true)
        downloadButton?.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
    }
}
