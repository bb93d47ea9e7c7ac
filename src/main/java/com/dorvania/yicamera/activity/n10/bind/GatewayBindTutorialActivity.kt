/*
 * Guides gateway pairing. The first page asks the user to confirm that the network cable is
 * connected. If the phone was not on Wi-Fi when the screen opened, a second page prompts the user
 * to connect. onCreate checks Wi-Fi once and picks one- or two-entry resource arrays, which fix
 * the page count that initView builds and the adapter serves. The next button starts disabled and
 * is enabled by ticking the connect row or by any page change; navigateForward then pages forward,
 * opens Wi-Fi settings or starts NSDActivity.
 */
package com.dorvania.yicamera.activity.n10.bind

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.n10.NSDActivity
import com.dorvania.yicamera.util.WifiAdmin
import com.syvolin.base.ui.SimpleBarRootActivity

/**
 * 网关配对教程第一步检查网线是否连接
 */
class GatewayBindTutorialActivity : SimpleBarRootActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var guideText: TextView
    private lateinit var nextButton: Button
    private lateinit var connectLayout: LinearLayout
    private lateinit var connectIcon: ImageView
    private var pages: MutableList<View>? = null
    private lateinit var buttonTexts: IntArray
    private lateinit var guideTexts: IntArray
    private lateinit var images: IntArray
    private fun navigateBack() {
        if (viewPager.currentItem == 0) {
            finish()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }
    /**
     * True only when WifiAdmin reports the current connection type as WIFI; it is checked again on
     * each call, so navigateForward sees changes made in system settings.
     */
    private fun isWifiConnected() =
        WifiAdmin.ConnectivityType.WIFI == WifiAdmin.getConnectivityType(this)

    private fun navigateForward() {
        // Two pages means Wi-Fi was not connected at start. While Wi-Fi is still not connected,
        // the second page's button opens the system Wi-Fi settings instead of moving on. With one
        // page, or once Wi-Fi is connected, next goes straight to NSDActivity.
        if (pages!!.size == 2 && !isWifiConnected()) {
            if (viewPager.currentItem == pages!!.size - 1) {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } else {
                viewPager.currentItem = viewPager.currentItem + 1
            }
        } else {
            // If Wi-Fi came up after a two-page start, this branch is taken even from page 0,
            // skipping the Wi-Fi page.
            toActivity(NSDActivity::class.java)
        }

    }

    /**
     * Builds one vertically centred image page per entry in images, so one or two pages depending
     * on Wi-Fi at start; the adapter reuses these views.
     */
    private fun initView() {
        pages = ArrayList()
        for (i in images.indices) {
            val item = LinearLayout(applicationContext)
            item.gravity = Gravity.CENTER_VERTICAL
            val iv = ImageView(applicationContext)
            iv.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            iv.setImageResource(images[i])
            item.addView(iv)
            pages!!.add(item)
        }
    }

    override fun onBackPressed() {
        navigateBack()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                navigateForward()
            }
            R.id.llConnect -> {
                // Toggles the icon's selected state, and the next button follows it, so unticking
                // the row disables continuing again.
                connectIcon.isSelected=!connectIcon.isSelected
                nextButton.isEnabled=connectIcon.isSelected
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_bind_tutorial)
        setTitle(R.string.paring_n10_title)
        // Decided only here; the arrays are never rebuilt, so the page count stays fixed for this
        // activity even if Wi-Fi changes later.
        if(isWifiConnected()){
            buttonTexts = intArrayOf(R.string.system_next)
            guideTexts = intArrayOf(R.string.pairing_step_connectLAN)
            images = intArrayOf(R.drawable.ic_n10_guide_one)
        }else{
            buttonTexts = intArrayOf(R.string.system_next,R.string.system_goConnectWifi)
            guideTexts = intArrayOf(R.string.pairing_step_connectLAN,R.string.pairing_failed_wifi4)
            images = intArrayOf(R.drawable.ic_n10_guide_one,R.drawable.ic_n10_guide_two)
        }
        nextButton = findView(R.id.btn_next)
        nextButton.setText(R.string.system_next)
        nextButton.setOnClickListener(this)
        guideText = findView(R.id.tvW10Guide)
        // Page 0's guide text is set here because the page listener fires only on later selection
        // changes.
        guideText.setText(R.string.pairing_step_connectLAN)
        // Stays disabled until the user ticks the connect row on the first page.
        nextButton.isEnabled=false
        connectLayout= findView(R.id.llConnect)
        connectIcon=findView(R.id.ivConnect)
        connectLayout.setOnClickListener(this)
        viewPager = findView(R.id.viewPager)
        viewPager.addOnPageChangeListener(pageListener)
        initView()
        viewPager.adapter = GatewayPagerAdapter()
    }

    override fun onNavigationIconClick(v: View) {
        navigateBack()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun updateViews() {

    }

    private inner class GatewayPagerAdapter : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }

        override fun getCount(): Int {
            return if (pages == null) 0 else pages!!.size
        }

        /**
         * Returns the page view as its own key, which isViewFromObject matches by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(pages!![position])
            return pages!![position]
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

    }

    private val pageListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            //NO-OP
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            //NO-OP
        }

        override fun onPageSelected(position: Int) {
            nextButton.setText(buttonTexts[position])
            // Guide strings go through Html.fromHtml, so markup in the string resource shows as
            // styled text.
            guideText.setText(Html.fromHtml(getString(guideTexts[position])))
            // Next is enabled on every page change, whatever the connect row's selected state.
            nextButton.isEnabled=true
            updateViews()
            // The confirmation row belongs only to the cable step; INVISIBLE hides it on the Wi-Fi
            // page but keeps its space, so the layout does not shift.
            if(position==0){
                connectLayout.visibility = View.VISIBLE
            }else{
                connectLayout.visibility = View.INVISIBLE
            }
        }
    }
}
