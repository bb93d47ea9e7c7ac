/*
 * Holds the multi-player screen's UI state. Menu visibility, start and end time, and the tab,
 * selection and speed indices are LiveData; the full-screen flag and the video size are plain
 * fields. Cloud-day results are merged into a set across calls and republished as an array of the
 * calendar days that have video. The video size is zero until updateVideoSize computes a 16:9 fit
 * from the display.
 */
package com.syvolin.yiplayer.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.MutableLiveData
import com.dorvania.yicamera.base.AutoDisposeViewModel
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.cloud.newCloud.bean.CloudVideoDay

class MultiPlayerViewModel : AutoDisposeViewModel() {
    val menuVisible = MutableLiveData<Boolean>()
    /**
     * A plain field, not LiveData, so changing it notifies no observer; the JvmName gives Java
     * callers isFullScreen().
     */
    @get:JvmName("isFullScreen")
    var fullScreen: Boolean = false
    private var videoWidth = 0
    private var videoHeight = 0
    val startTime = MutableLiveData<Long>()
    val endTime = MutableLiveData<Long>()
    private val cloudDays = HashSet<CloudVideoDay>()
    val calendarDays =
        MutableLiveData<Array<CalendarDay?>?>()
    val selectedIndex = MutableLiveData<Int>()
    val tabIndex = MutableLiveData<Int>()
    val speedIndex = MutableLiveData<Int>()

    /**
     * Seeding every LiveData means toggleMenu's non-null assertion does not fail, and observers
     * get a value as soon as they subscribe.
     */
    init {
        menuVisible.setValue(true)
        startTime.setValue(0L)
        endTime.setValue(0L)
        tabIndex.setValue(0)
        selectedIndex.setValue(0)
        speedIndex.setValue(0)
    }

    fun setStartTime(start: Long) {
        startTime.setValue(start)
    }

    fun toggleMenu() {
        Log.d("MenuLog", "-----------------1 showMenuData.value = " + menuVisible.value)
        menuVisible.setValue(!menuVisible.value!!)
        Log.d("MenuLog", "-----------------2 showMenuData.value = " + menuVisible.value)
    }

    fun setSpeedIndex(speedIndex: Int) {
        this.speedIndex.setValue(speedIndex)
    }

    @Synchronized
    fun updateCloudDays(set: List<CloudVideoDay>) {
        // HashSet.addAll keeps an existing equal element, so removing the incoming days first lets
        // the new instances replace equal old ones; days from earlier calls stay in the set.
        val cloudDayslist = set.toHashSet()
        cloudDays.removeAll(cloudDayslist)
        cloudDays.addAll(cloudDayslist)

        val listCalendar: MutableList<CalendarDay?> = ArrayList<CalendarDay?>()
        for (cloudDay in cloudDays) {
            if (cloudDay.isHasVideo) {
                // timeStamp is multiplied by 1000 to turn seconds into milliseconds; days that
                // fail to convert are dropped, and the list follows HashSet order, not date order.
                val calendarDay = DateUtils2.toCalendarDay(cloudDay.timeStamp * 1000)
                if (calendarDay != null) {
                    listCalendar.add(calendarDay)
                }
            }
        }
        // postValue may be called off the main thread; observers receive the array later on the
        // main thread.
        calendarDays.postValue(listCalendar.toTypedArray())
    }

    fun setTabIndex(tabIndex: Int) {
        this.tabIndex.setValue(tabIndex)
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex.setValue(selectedIndex)
    }

    fun setEndTime(end: Long) {
        endTime.setValue(end)
    }


    fun hideMenu() {
        menuVisible.setValue(false)
    }


    fun getVideoWidth(): Int {
        return videoWidth
    }

    fun getVideoHeight(): Int {
        return videoHeight
    }


    // Fits a 16:9 video to the screen width, limited by the screen height
    fun updateVideoSize(context: Context) {
        val dm = context.getResources().getDisplayMetrics()
        videoWidth = dm.widthPixels
        videoHeight = videoWidth * 9 / 16
        val screenHeight = dm.heightPixels
        // Example: a 1080×1920 portrait screen gives 1080×607; a 2340×1080 landscape screen first
        // gives a height of 1316, which exceeds 1080, so the height becomes 1080 and the width
        // 1920.
        if (videoHeight > screenHeight) {
            videoHeight = screenHeight
            videoWidth = videoHeight * 16 / 9
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        Log.d("MultiPlayerFragment2", "------MultiPlayerViewModel-----Lifecycle.Event.ON_RESUME--- ")
    }
}
