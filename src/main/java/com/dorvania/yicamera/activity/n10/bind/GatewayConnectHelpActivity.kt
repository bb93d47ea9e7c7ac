/*
 * Shows a three-page help guide for a failed pairing, swiped through a ViewPager whose adapter
 * serves page views inflated once in initView. A page-change listener relabels and restyles the
 * next button for each position. On the last page the button stays disabled until the power-light
 * view is toggled to selected. Back and the navigation icon step back one page or close the
 * screen, while next advances or, on the last page, finishes with RESULT_OK. The third page's
 * AnimationDrawable is started when the adapter attaches that page, and stopped when the page is
 * removed or the activity is destroyed.
 */
package com.dorvania.yicamera.activity.n10.bind

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorvania.yicamera.R
import com.syvolin.base.ui.SimpleBarRootActivity

class GatewayConnectHelpActivity : SimpleBarRootActivity() {
    private lateinit var pager: ViewPager
    private lateinit var nextButton: Button
    private lateinit var powerLightView: TextView
    private val pageChangeListener = PageChangeListener()
    private lateinit var pages: MutableList<View>
    /**
     * Found in the third page during initView; the adapter null-checks it before casting its
     * drawable.
     */
    private var powerLightImage: ImageView? = null
    private var animation: AnimationDrawable? = null
    /**
     * Indexed by page position in onPageSelected, so it needs one entry per page or that lookup
     * throws.
     */
    private lateinit var buttonTexts: IntArray

    override fun onBackPressed() {
        showPreviousPage()
    }

    private fun showPreviousPage() {
        // Leaving from the first page sets no result, so the caller receives the default canceled
        // result.
        if (pager.currentItem == 0) {
            finish()
        } else {
            pager.currentItem = pager.currentItem - 1
        }
    }

    private inner class PageChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageScrollStateChanged(state: Int) {
        }

        /**
         * ViewPager does not call this for the initial page 0, which is why onCreate sets the
         * starting text and hides powerLightView itself. For example, position 2 with three pages
         * takes the last-page branch.
         */
        override fun onPageSelected(position: Int) {
            nextButton.setText(buttonTexts[position])
            if (pages.size - 1 == position) {
                powerLightView.visibility = View.VISIBLE
                // The selected state persists when the user swipes away and back, so the button is
                // rebuilt from it on each visit.
                if (powerLightView.isSelected) {
                    nextButton.setBackgroundResource(R.drawable.btn_camera_green_default_style)
                    nextButton.setTextColor(resources.getColor(R.color.white))
                    nextButton.isEnabled = true
                } else {
                    nextButton.isEnabled = false
                    nextButton.setBackgroundResource(R.drawable.btn_camera_green_stroke_style)
                    nextButton.setTextColor(resources.getColor(R.color.gray_bg))
                }
            } else {
                // Every page other than the last keeps the button enabled and hides the toggle.
                powerLightView.visibility = View.GONE
                nextButton.setBackgroundResource(R.drawable.btn_camera_green_stroke_style)
                nextButton.setTextColor(resources.getColor(R.color.button_green_style_normal_state_color_default))
                nextButton.isEnabled = true
            }
        }
    }

    override fun onNavigationIconClick(v: View) {
        showPreviousPage()
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.btn_next -> showNextPage()
            v.id == R.id.tvPowerLight -> {
                // Each toggle applies the same enabled and disabled styling pairs that
                // onPageSelected uses, keeping the two paths consistent.
                if (powerLightView.isSelected) {
                    powerLightView.isSelected = false
                    nextButton.isEnabled = false
                    nextButton.setBackgroundResource(R.drawable.btn_camera_green_stroke_style)
                    nextButton.setTextColor(resources.getColor(R.color.gray_bg))
                } else {
                    powerLightView.isSelected = true
                    nextButton.setBackgroundResource(R.drawable.btn_camera_green_default_style)
                    nextButton.setTextColor(resources.getColor(R.color.white))
                    nextButton.isEnabled = true
                }
                return
            }
        }
    }

    private fun showNextPage() {
        // With three pages, currentItem 2 is the last page. The button can only reach this branch
        // once the power light is selected, because it stays disabled until then.
        if (pager.currentItem == pages.size - 1) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            pager.currentItem = pager.currentItem + 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateway_connect_help)
        setTitle(R.string.pairing_failed_help)

        // Pages 0 and 1 show "next" and page 2 shows the retry label.
        buttonTexts = intArrayOf(R.string.system_next, R.string.system_next, R.string.system_retry2)
        nextButton = findView(R.id.btn_next)
        nextButton.setText(R.string.system_next)
        nextButton.setOnClickListener(this)

        powerLightView = findView(R.id.tvPowerLight)
        powerLightView.visibility = View.GONE
        powerLightView.setOnClickListener(this)
        pager = findView(R.id.viewPager)
        pager.addOnPageChangeListener(pageChangeListener)

        // Must run before the adapter is set, because getCount reads the lateinit pages list.
        initView()
        pager.adapter = HelpPagerAdapter()
    }

    private fun initView() {
        pages = ArrayList()
        val firstPage = View.inflate(this, R.layout.activity_gateway_connect_help_item_1, null)
        firstPage.findViewById<TextView>(R.id.bing_fail_help_1).text = Html.fromHtml(getString(R.string.pairing_step_light02))
        val secondPage = View.inflate(this, R.layout.activity_gateway_connect_help_item_2, null)
        secondPage.findViewById<TextView>(R.id.bing_fail_help_2).text = Html.fromHtml(getString(R.string.pairing_step_devicePhoneRouter))
        val thirdPage = View.inflate(this, R.layout.activity_gateway_connect_help_item_3, null)
        thirdPage.findViewById<TextView>(R.id.bing_fail_help_3).text = Html.fromHtml(getString(R.string.pairing_step_light01))
        powerLightImage = thirdPage.findViewById(R.id.ivPowerLight)
        pages.add(firstPage)
        pages.add(secondPage)
        pages.add(thirdPage)
    }

    private inner class HelpPagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * The page views themselves serve as the item keys returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(pages[position])
            // Position 2 is hard-coded as the third page. The cast assumes the ImageView's
            // drawable is an AnimationDrawable and throws otherwise.
            if (powerLightImage != null && position == 2) {
                animation = powerLightImage!!.drawable as AnimationDrawable
                animation!!.start()
            }
            return pages[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            // Stops the animation only when page 2 is detached; re-attaching that page starts it
            // again through instantiateItem.
            if (animation != null && position == 2) {
                animation!!.stop()
                animation = null
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the animation if page 2 is still attached when the activity is torn down.
        if (animation != null) {
            animation!!.stop()
            animation = null
        }
    }
}
