/*
 * Walks the user through W10 pairing as a series of swipeable full-width images. Three parallel
 * resource arrays filled in onCreate drive it. The images array sets the page count and the page
 * views that initView builds. The page listener looks up buttonTexts and guideTexts by the
 * selected position, so all three arrays must stay the same length. The back key, the toolbar icon
 * and the next button move the pager one page at a time and finish the activity past either end.
 */
package com.dorvania.yicamera.activity.n10

import android.os.Bundle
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
import com.syvolin.base.ui.SimpleBarRootActivity

/**
 * W10 配对教程
 */
class W10BindTutorialActivity : SimpleBarRootActivity() {

    private lateinit var viewPager: ViewPager
    private lateinit var guideText: TextView
    private lateinit var stepText: TextView
    private lateinit var nextButton: Button
    private var pages: MutableList<View>? = null
    private lateinit var buttonTexts: IntArray
    private lateinit var guideTexts: IntArray
    private lateinit var images: IntArray
    /**
     * Going back from the first page (index 0) closes the tutorial instead of paging.
     */
    private fun navigateBack() {
        if (viewPager.currentItem == 0) {
            finish()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    private fun navigateForward() {
        // With three images the last index is 2, so pressing next on page 3 finishes; initView
        // must already have built the pages.
        if (viewPager.currentItem == pages!!.size - 1) {
            finish()
        } else {
            viewPager.currentItem = viewPager.currentItem + 1
        }
    }

    /**
     * Each page is a vertically centred LinearLayout holding one ImageView; the views are created
     * once and the adapter reuses them for its whole life.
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
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_w10_bind_tutorial)
        setTitle(R.string.pairing_step_bindHint)
        // The last entry changes the button label to finish on the final page, matching
        // navigateForward closing the activity there.
        buttonTexts = intArrayOf(R.string.system_next, R.string.system_next, R.string.finish)
        guideTexts = intArrayOf(
            R.string.pairing_step_installBattery,
            R.string.pairing_step_batteryCam01,
            R.string.pairing_step_batteryCam02
        )
        images = intArrayOf(R.drawable.bg_w10_bind_one, R.drawable.bg_w10_bind_two, R.drawable.bg_w10_bind_three)
        nextButton = findView(R.id.btn_next)
        nextButton.setText(R.string.system_next)
        nextButton.setOnClickListener(this)
        guideText = findView(R.id.tvW10Guide)
        stepText = findView<TextView>(R.id.tvStep)
        stepText.visibility = View.VISIBLE
        // Seeds the step counter with 1 and the page count (3), since the listener only updates it
        // when the selection changes.
        stepText.text = getString(R.string.pairing_step_batteryCam03, 1, images.size)
        viewPager = findView(R.id.viewPager)
        viewPager.addOnPageChangeListener(pageListener)
        // Pages must exist before the adapter is attached, otherwise getCount reports 0.
        initView()
        viewPager.adapter = GuidePagerAdapter()
    }

    override fun onNavigationIconClick(v: View) {
        navigateBack()
    }

    private inner class GuidePagerAdapter : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }

        override fun getCount(): Int {
            return if (pages == null) 0 else pages!!.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Returns the page view itself as the key, which isViewFromObject then matches by
            // identity.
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

        // The position is 0-based, so position 2 is shown as step 3 of 3 and reads the third label
        // and guide string.
        override fun onPageSelected(position: Int) {
            stepText.text = getString(
                R.string.pairing_step_batteryCam03,
                position + 1, images.size
            )
            nextButton.setText(buttonTexts[position])
            guideText.setText(guideTexts[position])
        }
    }
}
