/*
 * Shows the state of the baby service subscription, cloud storage use, and one pager page per baby
 * profile, plus an extra tab that opens the profile editor. onCreate injects the managers and
 * connects the tab layout to a ViewPager backed by BabyFragmentPagerAdapter. Every onResume
 * reloads the service status, the baby list and the device binding. onPause remembers which baby
 * page was showing so the reloaded list can return to it. The status decides which one of three
 * header blocks is visible, and only the available state goes on to fetch storage size.
 */
package com.syvolin.babycam

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.alibaba.android.arouter.facade.annotation.Route
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDispose.autoDisposable
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.babycam.mybaby.BabyDetailFragment
import com.syvolin.babycam.view.BabyTabLayout
import com.syvolin.babycam.view.IndicatorView
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseActivity
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.text.DecimalFormat

@Route(path = "/baby/service")
class BabyServiceActivity : BaseActivity(), View.OnClickListener {

    private val TAG = "BabyServiceActivity"

    // Separate from BaseActivity.getScopeProvider(): disposes on pause
    protected val scopeProvider by lazy {
        // Subscriptions are made again on every onResume, so ending them at ON_PAUSE keeps
        // repeated resumes from stacking up list observers; updateServiceStatus uses
        // getScopeProvider() instead.
        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_PAUSE)
    }


    /**
     * Both lateinit fields are filled by the inject call in onCreate, and any use before that
     * throws.
     */
    lateinit var babyInfoManager: BabyInfoManager
    lateinit var deviceManager: DeviceManager
    private var serviceState: Int = 0

    var babyAdapter: BabyFragmentPagerAdapter? = null;


    /**
     * Written in onPause and read after the list reloads; while null, the pager starts at page 0.
     */
    private var selectedBaby: BabyInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_baby_service)

        // Must run before onResume, which uses babyInfoManager.
        BabyModuleManager.babyCamComponent.inject(this)

        findViewById<BabyTabLayout>(R.id.baby_tabs).addOnTabSelectedListener(object : BabyTabLayout.OnTabSelectedListener {
            // Makes the same check as onTabSelected, for a tap on the add tab while it is already
            // selected.
            override fun onTabReselected(tab: BabyTabLayout.Tab) {
                Log.d(TAG, "onTabReselected")
                if (tab.tag != null) {
                    if (tab.tag!! == "add_baby") {
                        var intent = Intent(this@BabyServiceActivity, BabyInfoEditActivity::class.java)
                        // BABYID_NOTSET opens the editor with no existing baby, so a new profile
                        // is created.
                        intent.putExtra("baby_id", BabyInfo.BABYID_NOTSET)
                        intent.putExtra("babyinfo_action", BabyInfoEditActivity.ACTION_EDIT)
                        startActivity(intent)
                    }
                }
            }

            override fun onTabUnselected(tab: BabyTabLayout.Tab?) {

            }

            override fun onTabSelected(tab: BabyTabLayout.Tab?) {
                Log.d(TAG, "onTabSelected")
                if (tab!!.tag != null) {
                    if (tab.tag!! == "add_baby") {
                        var intent = Intent(this@BabyServiceActivity, BabyInfoEditActivity::class.java)
                        intent.putExtra("baby_id", BabyInfo.BABYID_NOTSET)
                        intent.putExtra("babyinfo_action", BabyInfoEditActivity.ACTION_EDIT)
                        startActivity(intent)
                    }
                }
            }
        })
        findViewById<TextView>(R.id.active).setOnClickListener(this);
        findViewById<RelativeLayout>(R.id.renew_block).setOnClickListener(this);
        findViewById<ImageView>(R.id.back).setOnClickListener(this);


        babyAdapter = BabyFragmentPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.baby_pages).adapter = babyAdapter

        // This builds one tab per adapter page; the add tab has no page and is appended later by
        // updateBabyList.
        findViewById<BabyTabLayout>(R.id.baby_tabs).setupWithViewPager(findViewById<ViewPager>(R.id.baby_pages))
    }

    override fun onDestroy() {

        super.onDestroy()

    }


    override fun onPause() {
        super.onPause()
        // getBabyAt returns null when the index is past the list, for example with an empty list,
        // so selectedBaby may be reset to null here.
        selectedBaby = babyAdapter!!.getBabyAt(findViewById<ViewPager>(R.id.baby_pages).getCurrentItem())
    }

    override fun onResume() {
        super.onResume()
        // Each call subscribes asynchronously, so the order of these three calls does not fix the
        // order of their results.
        updateServiceStatus()
        updateBabyList()
        updateDeviceBindStatus()
    }


    private fun updateBabyList() {

        // Starts a refresh and ignores its result; the list itself arrives through the getBabyList
        // stream below.
        babyInfoManager!!.updateBabyList().`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe()

        babyInfoManager!!.getBabyList().observeOn(AndroidSchedulers.mainThread()).`as`(autoDisposable(scopeProvider)).subscribe(Consumer { babylist ->
            babyAdapter?.setBabyList(babylist)
            // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every
            // baby page.
            babyAdapter?.notifyDataSetChanged()
            // Gives each tab the tab_baby layout and loads its baby's avatar into the
            // android.R.id.icon view inside that layout.
            for (i in 0..(findViewById<BabyTabLayout>(R.id.baby_tabs).getTabCount() - 1)) {
                var tab = findViewById<BabyTabLayout>(R.id.baby_tabs).getTabAt(i)
                tab?.setCustomView(R.layout.tab_baby);
                Log.i(TAG, "baby info is ${babyAdapter?.getBabyAt(i)}")
                babyAdapter?.getBabyAt(i)!!.loadAvatar(this@BabyServiceActivity, (findViewById<BabyTabLayout>(R.id.baby_tabs).getTabAt(i)?.customView!!).findViewById(android.R.id.icon), true)
            }


            if (babylist.size > 0) {
                // Clears the tab selection before the add tab is appended and the page is restored
                // below.
                findViewById<BabyTabLayout>(R.id.baby_tabs).selectTab(null)
            }
            var tab = findViewById<BabyTabLayout>(R.id.baby_tabs).newTab()
            findViewById<BabyTabLayout>(R.id.baby_tabs).addTab(tab)
            tab.setCustomView(R.layout.tab_baby)
            tab.setIcon(R.drawable.baby_service_addbaby)
            // Both tab listeners check this tag to tell the add tab apart from baby tabs.
            tab.setTag("add_baby")

            // Example: if the remembered baby is now third in the list, the pager returns to page
            // 2; if that baby is gone, getBabyPosition falls back to 0.
            findViewById<ViewPager>(R.id.baby_pages).setCurrentItem(if (selectedBaby == null) 0 else babyAdapter!!.getBabyPosition(selectedBaby!!))

        })


    }
    private fun updateDeviceBindStatus()
    {
        babyInfoManager.getBabyOnAllDevice()
    }


    private fun updateServiceStatus() {


        // Service id 1L is queried for the signed-in user. On error the status is only logged and
        // the header keeps whatever it showed before.
        babyInfoManager.getBabyServiceStatus(1L, babyInfoManager.userManager.accountInfo.userId.toLong()).observeOn(AndroidSchedulers.mainThread()).`as`(autoDisposable(getScopeProvider())).subscribe(Consumer<BabyServiceStatus?> {
            // Only these three status values change the header; any other value leaves it as it
            // is.
            if (it!!.subscribeStatus == BabyServiceStatus.SERVICE_AVAILABLE) {
                updateServiceAvailable(it.endTime);
                babyInfoManager!!.getBabyStorageStatus(1L).observeOn(AndroidSchedulers.mainThread()).`as`(autoDisposable(getScopeProvider())).subscribe(object : Consumer<BabyStorageStatus> {
                    override fun accept(t: BabyStorageStatus) {
                        updateStorageStatus(t.storageSize);
                    }
                })
            } else if (it.subscribeStatus == BabyServiceStatus.SERVICE_EXPIRED) {
                updateServiceExpired()
            } else if (it.subscribeStatus == BabyServiceStatus.SERVICE_UNAVAILABLE) {
                updateServiceNotSubscribed()
            }


        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                AppLogger.debugNoTag("load baby status error " + t)
            }
        })


    }

    fun updateStorageStatus(storageSize: Long) {
        // A negative size hides both storage views.
        if (storageSize < 0L) {
            findViewById<IndicatorView>(R.id.volume_indicator).visibility = View.GONE
            findViewById<TextView>(R.id.volume_detail).visibility = View.GONE
        } else {
            findViewById<IndicatorView>(R.id.volume_indicator).visibility = View.VISIBLE
            findViewById<TextView>(R.id.volume_detail).visibility = View.VISIBLE
            val gbUnit = 1024 * 1024 * 1024
            val total = 5;
            // Integer division truncates, so 1610612736 bytes shows as 1 on the indicator, while
            // the text below shows 1.50 against a total of 5.
            findViewById<IndicatorView>(R.id.volume_indicator).value = (storageSize / gbUnit).toInt()
            val decimalFormat = DecimalFormat("0.00")

            var result = storageSize * 1.0f / gbUnit
            findViewById<TextView>(R.id.volume_detail).setText(getString(R.string.baby_service_head_content_subscribe_storage, decimalFormat.format(result), total))
        }
    }

    fun updateServiceExpired() {
        findViewById<RelativeLayout>(R.id.service_active).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.service_nonactive).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.service_expired).visibility = View.VISIBLE

    }

    fun updateServiceAvailable(endTime: Long) {
        // Whole days left, truncated toward zero: 36 hours left gives 1, and an end time already
        // past gives 0 or a negative value.
        var days = (endTime - System.currentTimeMillis()) / (1000 * 3600 * 24) ;
        findViewById<TextView>(R.id.service_des).setText(getString(R.string.baby_service_head_content_subscribe, days));
        findViewById<RelativeLayout>(R.id.service_active).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.service_nonactive).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.service_expired).visibility = View.GONE

    }

    fun updateServiceNotSubscribed() {
        findViewById<RelativeLayout>(R.id.service_active).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.service_nonactive).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.service_expired).visibility = View.GONE

    }


    override fun onClick(v: View?) {
        // Each branch compares the clicked view by identity with the view looked up again from the
        // layout.
        if (v == findViewById<TextView>(R.id.active)) {
            BabyServiceManager.activeService(this, deviceManager)
        } else if (v == findViewById<RelativeLayout>(R.id.renew_block)) {
            CloudManager.getInstance().openDefaultPurchase();
        } else if (v == findViewById<ImageView>(R.id.back)) {
            onBackPressed()

        }
    }


    /**
     * Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible baby page's
     * fragment is resumed.
     */
    inner class BabyFragmentPagerAdapter( fm: FragmentManager) : FragmentPagerAdapter(fm, 1) {

        var babylist = emptyList<BabyInfo>()

        fun setBabyList(babyList: List<BabyInfo>) {
            babylist = babyList
            Log.i(TAG, "new babylist size ${babylist.size}")
            for (info in this.babylist) {
                Log.i(TAG, "new babylist contains  ${info.babyId}")
            }
        }

        /**
         * Only the upper bound is checked, so a negative position still reaches get and throws.
         */
        fun getBabyAt(position: Int): BabyInfo? {

            if (babylist != null && position < babylist.size) {
                return babylist.get(position);
            }

            return null
        }

        /**
         * Matches by babyId rather than by object, because each reload brings new BabyInfo
         * instances; it returns 0 when the list is empty or the id is not found.
         */
        fun getBabyPosition(baby: BabyInfo): Int {

            if (babylist.size == 0) {
                return 0;
            }
            for (i in 0..(babylist.size - 1)) {
                if (babylist.get(i).babyId == baby.babyId) {
                    return i
                }
            }

            return 0
        }

        override fun getItem(position: Int): Fragment {
            Log.i(TAG, "position ${position} babyinfo : ${babylist[position].babyId}")
            return BabyDetailFragment.getInstance(babylist[position].babyId)!!
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged drop and recreate all
         * pages, so removed or reordered babies never keep a page at an old index.
         */
        override fun getItemPosition(`object` :Any): Int {

            Log.i(TAG, "get item position return NONE")
            return PagerAdapter.POSITION_NONE;
        }

        override fun getItemId(position: Int): Long {
            // FragmentPagerAdapter finds an already created fragment by this id, so a baby keeps
            // its own fragment even when its index changes.
            return babylist[position].babyId
        }

        override fun getCount(): Int {
            // The add tab is not counted here, so it never has a page of its own.
            return babylist.size
        }


    }


}
