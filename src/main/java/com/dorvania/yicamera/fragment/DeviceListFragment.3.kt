package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.MainActivity
import com.dorvania.yicamera.activity.camera.connection.CameraTypeSelectActivity
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.WarnMode
import com.dorvania.yicamera.config.ConfigStore
import com.dorvania.yicamera.config.RegionFlags
import com.dorvania.yicamera.config.RegionManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.room.AppDataBase
import com.dorvania.yicamera.util.ScreenUtils
import com.dorvania.yicamera.util.TimeUtils
import com.dorvania.yicamera.view.AnniversaryDialog
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseRecyclerAdapter
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.http.okhttp.exception.OkHttpException
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.widget.MarqueeTextView
import com.syvolin.log.AntsLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener,
    BaseRecyclerAdapter.OnLoadMoreListener, View.OnClickListener {
    companion object {
        /**
         * This flag lives in the companion, so it is shared by all instances and outlives a single
         * fragment.
         */
        private var pendingMainAlert = false
    }

    private var alertTitleTranslateX = 0f
    private var warnMode: WarnMode? = null
    private var bannerDetailInfo: BannerDetailInfo? = null
    private var videoBanner: BannerView.BannerItem? = null
    private var startIntent: Intent? = null
    private var hasCachedDevices = false
    private var headerDrawable: Drawable? = null
    private var titleTextView: TextView? = null
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var mNetWorkLayout: View
    private val displayDevices = ArrayList<DeviceInfo>()
    private val deviceCache = ArrayList<DeviceInfo>()
    private var bannerItems = ArrayList<BannerView.BannerItem>()
    private var headerOffset = 0
    private var startAlpha = 0f
    private var armedMode = 0

    // ========== UI 隐藏 / 显示逻辑 ==========

    private fun updateNetworkState() {
        if (helper.isNetworkConnected) {
            mNetWorkLayout.visibility = View.GONE
            updateReminderVisibility()
            isHidden
        } else {
            // While offline, all three reminder bars are hidden. Online, their visibility comes
            // from updateReminderVisibility.
            mNetWorkLayout.visibility = View.VISIBLE
            val textView: MarqueeTextView = mNetWorkLayout.findViewById(R.id.net_text)
            textView.text = getString(R.string.network_connectNetworkFailed)
            requireView().findViewById<RelativeLayout>(R.id.e911_reminder).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cloud_reminder).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.cloud_manage_remind).visibility = View.GONE
        }
    }

    private fun showSceneSettingTip() {
        // This marks the next armed header update to call refreshMainActivity. The preference is
        // written false, so the tip shows only once.
        pendingMainAlert = true
        (activity as MainActivity).showSceneSettingGuide()
        PreferenceManager.getInstance().putBoolean("SCENE_SETTING_TIP", false)
    }

    private fun finishRefreshAndReload() {
        requireView().findViewById<RecyclerViewPullToRefresh>(R.id.recyclerRefresh).onRefreshComplete()
        updateDeviceList()
    }

    private fun openTutorialVideo() {
        val appConfig = ConfigStore.getConfigJson()
        val helpVideo = appConfig.helpVideo
        if (helpVideo != null && helpVideo.isValid) {
            // Locales not matched below keep the English URL.
            var videoUrl: String? = helpVideo.englishUrl
            when (RegionManager.resolveLocale()) {
                "zh-CN" -> videoUrl = helpVideo.chineseSimplifiedUrl
                "en-US" -> videoUrl = helpVideo.englishUrl
                "ko-KR" -> videoUrl = helpVideo.koreanUrl
                "zh-TW" -> videoUrl = helpVideo.chineseTraditionalUrl
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(videoUrl), "video/mp4")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This is reported even when no app could open the video.
            StatisticHelper.reportWatchGuideVideo(activity)
        } else {
            // Without a valid help video, device setup opens instead.
            mActivity.toActivity(CameraTypeSelectActivity::class.java)
        }
    }

    private fun switchAlarmMode(mode: Int) {
        // Alarm mode needs at least one device whose deviceType2 is not 2 and whose shareStatus is
        // 0. Otherwise a hint toast is shown and no request is made.
        var hasNormalCamera = false
        for (info in DeviceManager.getInstance().allDevices) {
            if (info.deviceType2 != 2 && info.shareStatus == 0) {
                hasNormalCamera = true
            }
        }
        if (!hasNormalCamera) {
            helper.showToast(R.string.others_alarmMode_hint)
            return
        }
        showLoading()
        // Marking devices and saving them both run on the io thread before onNext. The database
        // already holds the new flags when scene setting opens on the main thread.
        CloudApi.querySceneDevices()
            .observeOn(Schedulers.io())
            .map { markAlarmDevices(it) }
            .doOnNext { saveDevicesToDatabase(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<JSONObject>(scopeProvider))
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onNext(t: JSONObject) {
                    hideLoading()
                    onSceneSettingRequested(mode, false)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    hideLoading()
                    // An OkHttpException with code 20200 still opens scene setting, with true as
                    // the second argument. Any other error only shows a toast.
                    if (e is OkHttpException && e.code == 20200) {
                        onSceneSettingRequested(mode, true)
                    } else {
                        helper.showToast(R.string.network_failed_request)
                    }
                }
            })
    }

    private fun playIntroVideo() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.parse("https://media.example/video/product-intro.mp4"), "video/mp4")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Flags every device whose uid is listed in data.uids of the response; all others are cleared.
    private fun markAlarmDevices(json: JSONObject): JSONObject {
        val data = json.optJSONObject("data")
        // Without a data object the response changes no flags. An empty uids string clears every
        // flag, and uids not found are skipped.
        if (data != null) {
            val uids: String? = data.optString("uids")
            for (info in DeviceManager.getInstance().allDevices) {
                info.isAlarmDevice = false
            }
            if (uids != null && uids.isNotEmpty()) {
                for (uid in uids.split(",")) {
                    val info = DeviceManager.getInstance().getDeviceByUid(uid) ?: continue
                    info.isAlarmDevice = true
                }
            }
        }
        return json
    }

    private fun refreshNetworkState() {
        updateNetworkState()
    }

    private fun saveDevicesToDatabase(result: JSONObject) {
        // This saves the whole in-memory device list, including flags set by markAlarmDevices.
        // context!! throws once the fragment is detached.
        AppDataBase.getInstance(context!!).saveDevices(DeviceManager.getInstance().allDevices)
    }

    private fun updateHeader() {
        requireView().findViewById<RecyclerView>(R.id.rvDeviceList).t1(0)
        requireView().findViewById<AppBarLayout>(R.id.appBar).setExpanded(true, true)
        // The red alert header appears only for a direct device whose armedMode equals the arm
        // mode. In every other case the welcome header is shown.
        if (DeviceManager.getInstance().isDirectDevice && armedMode == SceneDialogFragment.SecurityMode.getModeArm()) {
            val collapsingToolbar: CollapsingToolbarLayout? = requireView().findViewById(R.id.collapsing_toolbar_layout)
            collapsingToolbar?.setBackgroundColor(Color.RED)
            requireView().findViewById<RelativeLayout>(R.id.layout_alert_head).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_main_head).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).requestLayout()
            // clearAnimation drops the transform kept by fillAfter in applyTitleAnimation. Alpha
            // is then reset to 1 so the title shows at its resting position.
            requireView().findViewById<TextView>(R.id.tvAlertTitle).clearAnimation()
            requireView().findViewById<TextView>(R.id.tvAlertTitle).alpha = 1.0f
            requireView().findViewById<TextView>(R.id.tvAlertTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvAlertTitle).requestLayout()
            // 62dp is the margin applyTitleAnimation gives at progress 1, which matches the
            // expanded app bar requested above.
            val topmargin = resources.getDimensionPixelSize(R.dimen.layout_margin_62dp)
            val layoutParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
            layoutParams.topMargin = topmargin
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams = layoutParams
            AntsLog.d("updateHeader", "------- tvAlertTitle.alpha = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).alpha)
            AntsLog.d("updateHeader", "------- tvAlertTitle.visibility = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).visibility)
            AntsLog.d("updateHeader", "------- tvAlertTitle.text = " + requireView().findViewById<TextView>(R.id.tvAlertTitle).text)
            AntsLog.d("updateHeader", "------- rlAlertTitle.visibility = " + requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility)
            val rlAlertTitleLayoutParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
            AntsLog.d("updateHeader", "------- rlAlertTitle.topmargin = " + rlAlertTitleLayoutParams.topMargin)
            if (warnMode != null) {
                // 设备信息
                val deviceInfo = DeviceManager.getInstance().getDeviceByUid(warnMode?.uid)
                if (deviceInfo != null) {
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = deviceInfo.nickName
                } else {
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvAlertDeviceName).text = ""
                }
            } else {
                // With no warnMode yet, one is requested with an empty uid, and the device name
                // row is left unchanged here.
                deviceViewModel.loadWarnMode("")
            }
            // pendingMainAlert is consumed at most once: the armed header refreshes MainActivity
            // and clears it.
            if (pendingMainAlert) {
                pendingMainAlert = false
                refreshMainActivity()
            }
        } else {
            if (PreferenceManager.getInstance().getBoolean("SCENE_SETTING_TIP")) {
                showSceneSettingTip()
            }
            val collapsingToolbar: CollapsingToolbarLayout? = requireView().findViewById(R.id.collapsing_toolbar_layout)
            collapsingToolbar?.setBackgroundColor(Color.TRANSPARENT)
            requireView().findViewById<RelativeLayout>(R.id.layout_alert_head).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_main_head).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).visibility = View.GONE
        }
    }

    private fun playBannerVideo(view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // A null videoBanner throws inside the try and is caught like a missing player.
            intent.setDataAndType(Uri.parse(videoBanner!!.url), "video/mp4")
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Hides the kit header once the last visible position lies past the banner and device rows.
    private fun updateKitHeaderVisibility() {
        if (RegionFlags.showKitHeader) {
            val lastPosition = gridLayoutManager.h2()
            // Worked example: one banner row, one fixed row and 3 devices hide the header once the
            // last visible position exceeds 5.
            val bannerRows = if (bannerItems.isEmpty() && videoBanner == null) 0 else 1
            // With no devices and no cache, one placeholder row is counted. A cached but empty
            // list counts zero rows.
            val deviceRows = if (displayDevices.isNotEmpty() || hasCachedDevices) displayDevices.size else 1
            if (bannerRows + 1 + deviceRows < lastPosition) {
                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.rlKitHeader).visibility = View.VISIBLE
            }
        }
    }

    private fun refreshMainActivity() {
        (activity as MainActivity).refreshAlertState()
    }

    private fun showBannerDialog(banner: BannerDetailInfo.BannerDetailBean) {
        val pop = PreferenceManager.getInstance().getInt("banner_count", 0)
        val anniversaryDialog = AnniversaryDialog(scopeProvider, activity, banner)
        val mFragmentManager = fragmentManager
        if (mFragmentManager != null) {
            // Counters and timestamps are written only after show returns without throwing. No
            // fragment manager means nothing is shown or counted.
            try {
                anniversaryDialog.show(mFragmentManager, "TAG")
                PreferenceManager.getInstance().putInt("banner_count", pop + 1)
                PreferenceManager.getInstance().putLong("banner_window_show_time", System.currentTimeMillis())
                PreferenceManager.getInstance().setBoolean("banner_window_is_today", TimeUtils.isToday())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun applyTitleAnimation(progress: Float) {
        val animationSet = AnimationSet(false)

        // 处理欢迎标题的缩放
        val target = 0.64285713f + 0.35714287f * progress
        // startAlpha holds the last applied scale, so each step animates on from where the
        // previous one stopped. It starts at 0, so the first call grows from nothing.
        if (startAlpha != target) {
            // The welcome text scales from its left edge and vertical center. scaleAnimation2
            // scales the alert title from its center.
            val scaleAnimation = ScaleAnimation(startAlpha, target, startAlpha, target,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimation.fillAfter = true
            requireView().findViewById<TextView>(R.id.tvWelcome).startAnimation(scaleAnimation)
            val scaleAnimation2 = ScaleAnimation(startAlpha, target, startAlpha, target,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleAnimation2.fillAfter = true
            animationSet.addAnimation(scaleAnimation2)
            startAlpha = target
        }

        // 处理提醒文案的平移动画
        val viewWidth = requireView().findViewById<TextView>(R.id.tvAlertTitle).width
        val location = IntArray(2)
        requireView().findViewById<TextView>(R.id.tvAlertTitle).getLocationInWindow(location)
        val left = location[0]
        val screenWidth = ScreenUtils.screenWidth
        // dx is the pixel shift that would center tvAlertTitle on screen. Dividing by viewWidth
        // makes it a fraction of the view's own width, which RELATIVE_TO_SELF (value 1) expects.
        // For example, screen 1080, width 400, left 100 gives dx = 240 and x = 0.6 at progress 0,
        // falling to 0 at progress 1.
        val dx = ((screenWidth / 2 - viewWidth / 2) - left).toFloat()
        val x = dx / viewWidth * (1 - progress)
        if (alertTitleTranslateX != x) {
            val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, alertTitleTranslateX, 1,
                x, 1, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
            translateAnimation.fillAfter = true
            animationSet.addAnimation(translateAnimation)
            alertTitleTranslateX = x
        }
        // An animation is started only when scale or offset changed, so identical progress values
        // don't restart the title animation.
        if (animationSet.animations.isNotEmpty()) {
            animationSet.fillAfter = true
            requireView().findViewById<TextView>(R.id.tvAlertTitle).startAnimation(animationSet)
        }

        // 提醒标题位置计算
        val alertBaseMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_62dp)
        // Top margin is 62dp + 90dp = 152dp when collapsed (progress 0) and 62dp when fully
        // expanded (progress 1).
        val alertTopMargin = alertBaseMargin + resources.getDimensionPixelSize(R.dimen.layout_margin_90dp) * (1 - progress)
        val rlAlertTitleParams = requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams as FrameLayout.LayoutParams
        rlAlertTitleParams.topMargin = alertTopMargin.toInt()
        requireView().findViewById<RelativeLayout>(R.id.rlAlertTitle).layoutParams = rlAlertTitleParams

        // 欢迎标题位置计算
        val welcomeTopMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_50dp) + ScreenUtils.dpToPx(102.0f) * (1 - progress)
        val rlWelcomeTitleParams = requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).layoutParams as FrameLayout.LayoutParams
        rlWelcomeTitleParams.topMargin = welcomeTopMargin.toInt()
        requireView().findViewById<RelativeLayout>(R.id.rlWelcomeTitle).layoutParams = rlWelcomeTitleParams

    }


    private fun blendTitleColor(alpha: Float): Int {
        val startColor = resources.getColor(R.color.color_323643)
        val endColor = resources.getColor(R.color.color_323643)
        val startR = Color.red(startColor)
        val startB = Color.blue(startColor)
        val startG = Color.green(startColor)
        val endR = Color.red(endColor)
        val endB = Color.blue(endColor)
        val endG = Color.green(endColor)
        // Each channel is interpolated linearly. For example, alpha 0.5 between red 0 and 200
        // gives 100.
        val r = (startR + (endR - startR) * alpha).toInt()
        val g = (startG + (endG - startG) * alpha).toInt()
        val b = (startB + (endB - startB) * alpha).toInt()
        // -0x1000000 sets the alpha byte to 0xFF, so the result is always opaque.
        return -0x1000000 or (r shl 16) or (g shl 8) or b
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only CONNECTIVITY_ACTION broadcasts are handled. Other actions are ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged()
            }
        }
    }
}
