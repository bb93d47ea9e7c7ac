/*
 * Hosts the multi-screen player. onCreate injects dependencies, builds MultiPlayerViewModel,
 * places a MultiPlayerFragment in rlPlayer and wires the back, timing and select buttons on a
 * full-screen layout. The title bar slides in and is hidden 5 seconds later through
 * hideTitleRunnable, while the view model's menuVisible value drives show and hide through
 * setTitleVisible. Opening the guide, introduction or timing dialog sets a matching flag and
 * cancels the pending hide; fragmentCallback clears that flag when the fragment is destroyed and
 * re-arms the hide once all flags are false. Each resume keeps the screen on and fires three cloud
 * requests tied to the activity lifecycle.
 */
package com.syvolin.yiplayer.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceBuilder
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.newCloud.bean.NearlysevendayBean
import com.syvolin.cloud.newCloud.bean.QuarterInfo
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog
import com.syvolin.yiplayer.R
import com.syvolin.yiplayer.PlayerHolder
import com.syvolin.yiplayer.viewmodel.MultiPlayerViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MutiPlayerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Controls the timing button, the launch guide and the introduction. It stays false unless the
     * launching intent carries the show key, and that key's value defaults to true when read.
     */
    private var timingVisible = false
    /**
     * These fields are never assigned in this class. userDataSource gates quarterInfo,
     * deviceDataSource supplies the shared and online device lists, and yiStatistic reports click
     * events.
     */
    lateinit var userDataSource: UserSettings
    lateinit var deviceDataSource: DeviceManager
    lateinit var yiStatistic: DeviceBuilder
    lateinit var multiPlayerFragment: MultiPlayerFragment
    lateinit var multiPlayerViewModel: MultiPlayerViewModel
    /**
     * Held so showBackLiveTip opens at most one guide dialog at a time; fragmentCallback resets it
     * to null when that dialog is destroyed.
     */
    var backLiveTipFragment: PlaybackGuideDialog? = null
    /**
     * introShown, backLiveTipShown and timingShown record which dialog is open; while any is true
     * the auto-hide is not re-armed by fragmentCallback.
     */
    private var introShown = false
    private var backLiveTipShown = false
    private var timingShown = false
    /**
     * Set by showIntroduction from its argument and cleared only when the introduction dialog is
     * destroyed.
     */
    private var forceIntro = false
    /**
     * Passed to SelectMutiPlayerActivity; its flag is filled in onCreate.
     */
    private val quarterInfo = QuarterInfo(false, "")
    /**
     * Does not touch the view directly; it calls hideMenu on the view model, and
     * setTitleVisible(false) runs only through the menuVisible observer.
     */
    private val hideTitleRunnable = object : Runnable {
        override fun run() {
            multiPlayerViewModel.hideMenu()
        }
    }

    private fun hideTitle() {
        val titleContainer: RelativeLayout = findViewById(R.id.rlMultiTitle)
        animateViewVisibility(titleContainer, false)
        // Passing null clears every pending callback and message on handler, so any queued
        // auto-hide is dropped as well.
        handler.removeCallbacksAndMessages(null)
    }

    private fun animateViewVisibility(view: View, visible: Boolean) {
        // Negative so the hidden position sits above the top edge. Example: with a 180 px
        // dimension, showing animates translationY from -180 to 0 and alpha from 0 to 1 over 300
        // ms; hiding runs 0 to -180 and 1 to 0. Start values are fixed rather than read from the
        // view, so a call during a running animation jumps to its start value.
        val height = -resources.getDimensionPixelSize(R.dimen.height_60dp).toFloat()
        val animator =
            ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(
                    "translationY",
                    if (visible) height else 0f,
                    if (visible) 0f else height,
                ),
                PropertyValuesHolder.ofFloat(
                    "alpha",
                    if (visible) 0f else 1f,
                    if (visible) 1f else 0f,
                ),
            ).setDuration(300L)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.start()
    }

    private fun showTitle() {
        val titleContainer: RelativeLayout = findViewById(R.id.rlMultiTitle)
        animateViewVisibility(titleContainer, true)
        // Removing first keeps a single pending hide, so each show restarts the full 5 second
        // countdown.
        handler.removeCallbacks(hideTitleRunnable)
        handler.postDelayed(hideTitleRunnable, 5000L)
    }

    private fun setTitleVisible(visible: Boolean) {
        if (visible) {
            showTitle()
        } else {
            hideTitle()
        }
    }

    // Restarts the title auto-hide once no guide or timing dialog is left open
    private val fragmentCallback =
        object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(
                fm: FragmentManager,
                f: Fragment,
            ) {
                super.onFragmentDestroyed(fm, f)
                AntsLog.d("MutiPlayerActivity", "f?.javaClass.simpleName = ${f.javaClass.simpleName}")
                val clsName = f.javaClass.simpleName
                // Every destroyed fragment reaches this callback, MultiPlayerFragment included;
                // only these three names change a flag, but any destruction runs the re-arm check
                // below.
                if (PlaybackGuideDialog::class.java.simpleName == clsName) {
                    backLiveTipFragment = null
                    backLiveTipShown = false
                }
                if (TimingPlayFragment::class.java.simpleName == clsName) {
                    timingShown = false
                }
                if (PlaybackIntroductionDialog::class.java.simpleName == clsName) {
                    introShown = false
                    forceIntro = false
                }

                // forceIntro is cleared when the introduction closes, so after a forced
                // introduction closes, the hide is re-armed here once no dialog is left.
                if (!backLiveTipShown && !timingShown && !introShown && !forceIntro) {
                    handler.postDelayed(hideTitleRunnable, 5000L)
                }
            }
        }

    fun showBackLiveTip(
        backLiveTipIndex: Int,
        timingClick: Boolean,
    ) {
        // No guide is shown without shared devices; null and empty lists both return early.
        if (deviceDataSource.sharedDevices == null) {
            return
        }
        if (deviceDataSource.sharedDevices.isEmpty()) {
            return
        }
        // && binds tighter than ||, so this reads: cloud tip, or live tip with an index of 0 or
        // more, or timing tip with timingClick. Example: onCreate calls with (-1, false), so only
        // PREF_KEY_MULTI_CLOUD_TIP can open the guide. All three preferences default to true when
        // unset.
        if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_CLOUD_TIP", true) ||
            PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_LIVE_TIP", true) && backLiveTipIndex >= 0 ||
            PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_TIMING_TIP", true) && timingClick
        ) {
            // The hide is cancelled and the flag set even when a guide dialog already exists, in
            // which case no new one is created.
            handler.removeCallbacks(hideTitleRunnable)
            backLiveTipShown = true
            if (backLiveTipFragment == null) {
                backLiveTipFragment = PlaybackGuideDialog()
                val bundle = Bundle()
                bundle.putInt("SHOW_BACK_LIVE_TIP_INDEX", backLiveTipIndex)
                bundle.putBoolean("TIMING_SELECT_CLICK", timingClick)
                backLiveTipFragment?.arguments = bundle
                backLiveTipFragment?.showSafely(this)
            }
        }
    }

    fun showIntroduction(force: Boolean) {
        // Stored even when nothing is shown, for example force false with the preference already
        // cleared.
        forceIntro = force
        if (PreferenceManager.getInstance().getBoolean("PREF_KEY_MULTI_PLAY_INTRODUCTION", true) || force) {
            handler.removeCallbacks(hideTitleRunnable)
            introShown = true
            // Cleared before showing, so the introduction appears once on its own; later calls
            // show it only with force true.
            PreferenceManager.getInstance().putBoolean("PREF_KEY_MULTI_PLAY_INTRODUCTION", false)
            PlaybackIntroductionDialog().showSafely(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any lateinit dependency field is read below.
        PlayerHolder.playerComponent.injectMultiPlayer(this)
        super.onCreate(savedInstanceState)
        if (intent != null && intent.hasExtra(MultiPlayerFragment.getShowKey())) {
            timingVisible = intent.getBooleanExtra(MultiPlayerFragment.getShowKey(), true)
        }
        val viewModel = ViewModelProviders.of(this).get(MultiPlayerViewModel::class.java)
        multiPlayerViewModel = viewModel
        multiPlayerViewModel.updateVideoSize(this)
        // Both observers act only in RESUMED, by which point the layout is set. A value delivered
        // in any other state, including the replay on start, is ignored until it changes again.
        multiPlayerViewModel.menuVisible.observe(
            this,
            Observer<Boolean> {
                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                    Log.d("MutiPlayerActivity", "-----showMenuData onchange  $it")
                    setTitleVisible(it)
                }
            },
        )

        // The select button is visible only on tab 0.
        multiPlayerViewModel.tabIndex.observe(this, Observer<Int> {
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                val select = findViewById<TextView>(R.id.tvSelect)
                select.visibility = when {
                    it == 0 -> View.VISIBLE
                    else -> View.GONE
                }
            }
        })
        /*设置全屏播放*/
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_multi_player)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTiming).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSelect).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTiming).visibility = if (timingVisible) View.VISIBLE else View.GONE
        // The flag comes from the cloud service check only when notifications are disabled, and is
        // then forced true for one specific package name.
        if (!userDataSource.isNotificationEnabled) {
            quarterInfo.quarterScreenFlag = CloudManager.getInstance().isHasService()
        }
        if ("com.dorvania.yicamera.yilife" == applicationInfo.packageName) {
            quarterInfo.quarterScreenFlag = true
        }
        multiPlayerFragment = MultiPlayerFragment()
        val bundle = Bundle()
        bundle.putBoolean(MultiPlayerFragment.getShowKey(), timingVisible)
        multiPlayerFragment.arguments = bundle
        // commit() is asynchronous, so the fragment is attached after this transaction runs, not
        // on this line.
        supportFragmentManager.beginTransaction().replace(R.id.rlPlayer, multiPlayerFragment).commit()
        // false limits the callback to direct fragments of supportFragmentManager, not their child
        // fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallback, false)
        // On launch the guide is considered only when timing is enabled and at least one device is
        // online.
        if (deviceDataSource.onlineDevices.isNotEmpty() && timingVisible) {
            showBackLiveTip(-1, false)
        }
        // Starts the title's 5 second auto-hide; showIntroduction, called after it, cancels it
        // again if the introduction opens.
        showTitle()
        if (timingVisible) {
            showIntroduction(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        supportFragmentManager?.unregisterFragmentLifecycleCallbacks(fragmentCallback)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()
        // The screen is kept on only between onResume and onPause.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs on every resume, so the three requests repeat each time the activity returns to the
        // foreground.
        loadCloudData()
    }

    fun loadCloudData() {
        // One package name gets its own code; otherwise the getYihomeCloudCode value is used only
        // when the cloud module's platform already equals it, else the default code.
        var type =
            if (packageName == "com.yitechnology.kamihome") {
                CloudConstants.CloudConfigManager.getKamihomeCloudCode()
            } else if (com.syvolin.cloud.newCloud.CloudManager.moduleConfig.platform == CloudConstants.CloudConfigManager.getYihomeCloudCode()) {
                CloudConstants.CloudConfigManager.getYihomeCloudCode()
            } else {
                CloudConstants.CloudConfigManager.getDefaultCloudCode()
            }
        // The requests run on the io scheduler and are disposed through scopeProvider; these
        // subscribers do nothing with results or errors.
        CloudManager.getInstance().checkCloudNewUser(type)
            .subscribeOn(Schedulers.io())
            .`as`(AutoDispose.autoDisposable<Boolean>(scopeProvider))
            .subscribe({
            }, {
            })
        // getSevenDay may return null, in which case ?. skips subscribing.
        CloudManager.getInstance().getSevenDay()?.subscribeOn(Schedulers.io())?.`as`(
            AutoDispose.autoDisposable<NearlysevendayBean>(
                scopeProvider,
            ),
        )?.subscribe(
            {
            },
            {
            },
        )
        // This request delivers on the main thread, and its errors go to BaseObserver.onError.
        CloudManager.getInstance().queryAllServices().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<List<ServiceInfo>>(scopeProvider))
            .subscribe(object : BaseObserver<List<ServiceInfo>>() {
                override fun onNext(t: List<ServiceInfo>) {
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }

    override fun onClick(v: View) {
        // Views are matched by identity against findViewById results.
        if (v === findViewById<View>(R.id.ivBack)) {
            // !! throws if tabIndex holds no value. Tab 0 leaves through onBackPressed; any other
            // tab returns to tab 0 first.
            if (multiPlayerViewModel.tabIndex.value!! == 0) {
                onBackPressed()
            } else {
                multiPlayerViewModel.setTabIndex(0)
            }
        } else if (v === findViewById<View>(R.id.tvTiming)) {
            yiStatistic.build(this).event("home_multiplescreen_playback_timing").report()
            TimingPlayFragment().showSafely(this)
            // fragmentCallback clears timingShown and may re-arm the hide when TimingPlayFragment
            // is destroyed.
            handler.removeCallbacks(hideTitleRunnable)
            timingShown = true
        } else if (v === findViewById<View>(R.id.tvSelect)) {
            multiPlayerViewModel.fullScreen = true
            yiStatistic.build(this).event("home_multiplescreen").param("result", "home_multiplescreen_add")
                .report()
            val intent =
                Intent(this@MutiPlayerActivity, SelectMutiPlayerActivity::class.java)
                    .apply {
                        // Uses the same condition under which onCreate ran the cloud service
                        // check.
                        if (!userDataSource.isNotificationEnabled) {
                            putExtra("QUARTER_INFO", quarterInfo)
                        }
                }
            startActivity(intent)
        }
    }
}
