/*
 * Shows a tabbed face album in which tab 0 covers every device, followed by one tab per device
 * that supports face detection and is not isD201. Each tab owns a FaceAlbumFragment in a
 * ViewPager. The tab strip and the pager are kept in step through currentIndex, and the custom tab
 * views are restyled by hand on each change. Edit mode locks paging, swaps the title bars and
 * shows the download bar. The select-all and download actions work on the fragment at
 * currentIndex, while updateSelectedCount keeps the title, the download button and allSelected
 * consistent.
 */
package com.dorvania.yicamera.activity.album

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.fragment.FaceAlbumFragment
import com.dorvania.yicamera.view.ScrollableViewPager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.syvolin.base.ui.BaseActivity
import kotlinx.android.synthetic.main.activity_face_manage.*

class FaceManageActivity : BaseActivity(), View.OnClickListener {

    // Mirrors whether the all-choose label reads "select none". It is flipped by toggleSelectAll
    // and resynced by updateSelectedCount whenever the selected count equals the tab's face count.
    private var allSelected: Boolean = false
    // Each pair is (tab title, uid handed to the fragment). Entry 0 carries an empty uid.
    private var tabInfos: MutableList<Pair<String, String>> = mutableListOf()
    // Kept index-aligned with tabInfos and with the tabs added to tabLayout, so one index
    // addresses all three.
    private val fragments = mutableListOf<FaceAlbumFragment>()
    private var viewPager: ScrollableViewPager? = null
    // Index of the tab that currently shows its indicator. onPageSelected uses the old value to
    // unstyle the previous tab before overwriting it.
    private var currentIndex = 0
    // While true, both page selection and tab selection are ignored.
    private var editMode: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_manage)


        // Chooses the starting tab. If no device uid matches, currentIndex stays 0, which is the
        // all-devices tab.
        val uid = intent.getStringExtra("uid")

        // Must run before the loop below, which builds one fragment and one tab per entry.
        loadTabInfos()
        findViewById<ImageView>(R.id.imageBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.imageEdit).setOnClickListener(this)
        findViewById<TextView>(R.id.albumCancel).setOnClickListener(this)
        findViewById<TextView>(R.id.albumAllChoose).setOnClickListener(this)
        findViewById<ImageView>(R.id.albumDownload).setOnClickListener(this)

        viewPager = findView(R.id.scrollableViewPager)

        editMode = false
        fragments.clear()

        // A fragment the pager adapter already attached under its
        // "android:switcher:viewId:position" tag, for example after recreation, is reused instead
        // of creating a duplicate.
        tabInfos.forEachIndexed { index, pair ->

            val faceAlbumFragment = (supportFragmentManager.findFragmentByTag("android:switcher:${R.id.scrollableViewPager}:$index") as? FaceAlbumFragment)
                ?: FaceAlbumFragment()
            val bundle = Bundle()
            bundle.putString("uid", pair.second)
            faceAlbumFragment.arguments = bundle
            fragments.add(faceAlbumFragment)
            val tab = tabLayout.newTab()
            val view: View = LayoutInflater.from(this@FaceManageActivity).inflate(R.layout.face_tab, null)
            val title = view.findViewById<TextView>(R.id.face_tab_title)
            title.text = pair.first
            tab.customView = view
            tabLayout.addTab(tab)
            // Because entry 0 is the all-devices tab, the first matching device lands at index 1
            // or later.
            if (pair.second == uid) {
                currentIndex = index
            }
        }
        viewPager?.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }


            override fun getPageTitle(position: Int): CharSequence? {
                return tabInfos[position].first
            }

            override fun getItemPosition(obj: Any): Int {
                //if getItemPosition returns POSITION_UNCHANGED, it won't re-create(onCreateView) view
                return POSITION_NONE
            }
        }
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Unstyles the tab at the old currentIndex, refreshes the newly shown fragment, then
            // styles the new tab. Out-of-range positions are dropped before anything is touched.
            override fun onPageSelected(position: Int) {
                if (editMode) {
                    return
                }
                if (position < 0 || position >= fragments.size) {
                    return
                }

                // This has to happen before currentIndex is reassigned below, or the old tab would
                // keep its indicator.
                tabLayout.getTabAt(currentIndex)?.customView?.findViewById<View>(R.id.face_tab_indicate)?.visibility =
                    View.INVISIBLE
                tabLayout.getTabAt(currentIndex)?.customView?.findViewById<TextView>(R.id.face_tab_title)?.setTextColor(resources.getColor(R.color.color_80323643))

                fragments[position].scheduleRefresh()
                currentIndex = position
                if (titleLayoutEdit.visibility == View.VISIBLE) {
                    updateSelectedCount(fragments[position].selectedItemCount)
                }
                tabLayout.getTabAt(currentIndex)?.customView?.findViewById<View>(R.id.face_tab_indicate)?.visibility =
                    View.VISIBLE
                tabLayout.getTabAt(currentIndex)?.customView?.findViewById<TextView>(R.id.face_tab_title)?.setTextColor(resources.getColor(R.color.color_242424))
                // Scrolls the scrollable tab strip so the selected tab is in view.
                tabLayout.setScrollPosition(position, 0f, false)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Reselection is routed the same way as selection. handleTabSelection does nothing when
        // the index is already current, so tapping the active tab is a no-op.
        tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabReselected(tab: Tab?) {
                handleTabSelection(tab)
            }

            override fun onTabUnselected(tab: Tab?) {}
            override fun onTabSelected(tab: Tab?) {
                handleTabSelection(tab)
            }
        })
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
        viewPager?.setScrollable(true)
        // The starting tab's indicator and title color are applied directly below, matching what
        // onPageSelected does on later changes.
        viewPager?.currentItem = currentIndex
        tabLayout.getTabAt(currentIndex)?.customView?.findViewById<View>(R.id.face_tab_indicate)?.visibility =
            View.VISIBLE
        tabLayout.getTabAt(currentIndex)?.customView?.findViewById<TextView>(R.id.face_tab_title)?.setTextColor(resources.getColor(R.color.color_242424))


    }

    private fun loadTabInfos() {
        tabInfos = ArrayList()
        tabInfos.clear()
        // The all-products entry is inserted first, so device tabs start at index 1.
        tabInfos.add(0, Pair(getString(R.string.alert_type_allProducts), ""))
        val deviceInfos: List<DeviceInfo> = DeviceManager.getInstance().getAllDevices()
        val cameraInfos: MutableList<DeviceInfo> = ArrayList()
        for (cameraInfo in deviceInfos) {
            // Only devices that support face detection and are not isD201 get their own tab.
            if (cameraInfo.isFaceDetectionSupported && !cameraInfo.isD201) {
                cameraInfos.add(cameraInfo)
            }
        }
        for (cameraInfo in cameraInfos) {
            tabInfos.add(Pair(cameraInfo.nickName, cameraInfo.uid))
        }


    }


    // Selecting all sets the count to the current tab's full face count, and deselecting sets it
    // to 0. For example, with 8 faces the first tap shows 8 and "select none", and the next tap
    // shows 0 and "select all". The fragment is told last.
    fun toggleSelectAll() {
        allSelected = !allSelected;
        if (allSelected) {
            findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_select_none)
            updateSelectedCount(fragments[currentIndex].getFaceCount());

        } else {
            findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_select_all)
            updateSelectedCount(0);
        }
        fragments[currentIndex].selectAll(allSelected);
    }

    // Saves only the faces selected in the tab at currentIndex.
    fun downloadSelected() {
        StatisticHelper.reportEventWithContext(this, "Message_facemanage_download_Click", HashMap())
        fragments[currentIndex].saveSelectedFaces()
    }


    // Reverses enterEditMode: paging is re-enabled, the normal title bar returns, the download bar
    // hides, and every fragment leaves select mode.
    fun exitEditMode() {
        editMode = false
        viewPager?.setScrollable(true);
        titleLayoutShow.visibility = View.VISIBLE
        titleLayoutEdit.visibility = View.GONE
        faceDownload.visibility = View.GONE
        for (fragment in fragments) {
            fragment.setSelectMode(false);
        }
    }

    // A null tab falls back to currentIndex, so nothing happens. The method only moves the pager,
    // and tab styling then follows from onPageSelected.
    fun handleTabSelection(tab: Tab?) {
        if (!editMode) {
            val newIndex = tab?.position ?: currentIndex
            if (newIndex != currentIndex) {
                viewPager?.setCurrentItem(newIndex)
            }
        }
    }


    // A negative count is clamped to 0. A positive count formats the title with the number and
    // enables download, while 0 shows the plain title and disables download. faceCount is only
    // read when the count is above 0, so the equality test cannot match at 0. With 5 faces, a
    // count of 5 switches the label to "select none" and sets allSelected, and a count of 3 resets
    // both.
    fun updateSelectedCount(selectedCount: Int) {
        var selected = selectedCount
        if (selected < 0) {
            selected = 0
        }
        var result = this.getString(R.string.album_choose)
        var faceCount = 0;


        if (selected > 0) {
            faceCount = fragments[currentIndex].getFaceCount();
            result = getString(R.string.album_choose_photo_num)
            result = String.format(result, selected)
            albumDownload.isEnabled = true
        } else {
            albumDownload.isEnabled = false
            result = getString(R.string.album_choose)
        }
        if (selected > 0 && selected == faceCount) {
            findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_select_none)
            allSelected = true;
        } else {
            if (allSelected) {
                allSelected = false;
            }
            findViewById<TextView>(R.id.albumAllChoose).setText(R.string.alert_select_all)
        }
        findViewById<TextView>(R.id.albumTitle).text = result
    }

    // The count is reset to 0 first, so the title and download button start from an empty
    // selection. Only then does every fragment enter select mode.
    fun enterEditMode() {
        StatisticHelper.reportEventWithContext(this, "Message_facemanage_choose_Click", HashMap())
        editMode = true;
        viewPager?.setScrollable(false);
        titleLayoutShow.visibility = View.GONE
        titleLayoutEdit.visibility = View.VISIBLE
        faceDownload.visibility = View.VISIBLE
        updateSelectedCount(0);
        for (fragment in fragments) {
            fragment.setSelectMode(true);
        }
    }

    // In edit mode, back leaves edit mode instead of closing the screen.
    override fun onBackPressed() {
        if (titleLayoutEdit.visibility == View.VISIBLE) {
            exitEditMode()
            return
        }
        super.onBackPressed()
    }

    // Compares the clicked view against each registered view by lookup, and only those five views
    // were given this listener.
    override fun onClick(v: View?) {
        if (v == findViewById<ImageView>(R.id.imageBack)) {
            onBackPressed();
        } else if (v == findViewById<ImageView>(R.id.imageEdit)) {
            enterEditMode();
        } else if (v == findViewById<TextView>(R.id.albumCancel)) {
            exitEditMode();
        } else if (v == findViewById<TextView>(R.id.albumAllChoose)) {
            toggleSelectAll();
        } else if (v == findViewById<ImageView>(R.id.albumDownload)) {
            downloadSelected();
        }
    }


}
