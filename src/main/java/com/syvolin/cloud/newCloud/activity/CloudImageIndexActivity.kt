/*
 * Shows a grid of a device's cloud images under sticky date headers and returns the tapped image's
 * creation time to the caller as a seek time. On create it reads the device uid and a day list
 * from the intent, takes the cloud key from the device's firmwareVersion, computes a query window
 * from the active-day count and loads the whole window. imageList is shared by reference with the
 * adapter: pull-up appends older images, pull-down prepends newer ones, and picking a calendar day
 * replaces the list with that day. Repository times are seconds, while image createTime values are
 * milliseconds.
 */
package com.syvolin.cloud.newCloud.activity

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLog
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.util.DateUtils2
import com.syvolin.base.view.AlertPullToRefresh
import com.syvolin.base.view.CalendarPopupWindow
import com.syvolin.base.view.StickyGridHeadersGridView
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.base.view.calendar.MaterialCalendarView
import com.syvolin.base.view.calendar.OnDateChangedListener2
import com.syvolin.cloud.R
import com.syvolin.cloud.newCloud.CloudManager
import com.syvolin.cloud.newCloud.adapter.CloudImageIndexAdapter
import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.bean.CloudVideoDay
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo
import com.syvolin.cloud.newCloud.download.CloudImageManager
import com.syvolin.cloud.newCloud.util.LoadCallback
import java.util.Collections
import javax.inject.Inject

@Route(path = "/cloud/imageindex")
class CloudImageIndexActivity : SimpleBarRootActivity(), AdapterView.OnItemClickListener, StickyGridHeadersGridView.HeaderSwapListener {

  /**
   * Shows the date of the header stuck at the top or of the chosen calendar day, and opens the
   * calendar popup when tapped.
   */
  private var dateTextView: TextView? = null
  private var emptyView: View? = null
  private var gridView: StickyGridHeadersGridView? = null
  private var adapter: CloudImageIndexAdapter? = null
  private var pullToRefresh: AlertPullToRefresh? = null
  private var popupWindow: CalendarPopupWindow? = null
  private var calendarView: MaterialCalendarView? = null

  /**
   * uid and cloudKey must both be set, because onCreate finishes before any query if either is
   * null; every later !! relies on this.
   */
  private var uid: String? = null
  private var cloudKey: String? = null
  private var cloudConfig: DeviceInfo2? = null
  /**
   * The bounds of the initial query window, in seconds; maxQueryTime is only logged after
   * onCreate.
   */
  private var minQueryTime: Long = 0L
  private var maxQueryTime: Long = 0L
  /**
   * The refresh listeners treat the first entry as the newest image and the last as the oldest, so
   * each change must keep that order and be followed by notifyDataSetChanged.
   */
  private val imageList = mutableListOf<CloudImageInfo>()

  @JvmField
  @Inject
  var deviceManager: DeviceManager? = null

  @JvmField
  @Inject
  var userSettings: UserSettings? = null

  @JvmField
  @Inject
  var imageRepository: CloudImageManager? = null

  private var deviceCloudInfo: DeviceCloudInfo? = null
  /**
   * Days passed in the CURRENT_DATE extra; they mark the calendar and go with every repository
   * query.
   */
  private val videoDays: ArrayList<CloudVideoDay> = ArrayList()
  /**
   * Falls back to 31 when the device has no cloud info or its active-day count gives 1 or less.
   */
  private var maxActiveDays: Int = 0  // 云录像有效天数 + 1
  /**
   * Limits the calendar mark refresh in onClick to the first tap.
   */
  private var dateListLoaded = false


  /**
   * Builds a full-screen, focusable popup; a touch that reaches the content's root view dismisses
   * it, and returning false leaves that touch unconsumed.
   */
  private fun createCalendarPopup(targetView: View): CalendarPopupWindow {
    val popup = CalendarPopupWindow(targetView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    popup.isFocusable = true
    popup.setBackgroundDrawable(BitmapDrawable())
    popup.animationStyle = R.style.popAlertAnimation
    targetView.setOnTouchListener { _, _ ->
      popup.dismiss()
      false
    }
    return popup
  }


  /**
   * Marks each day that has video, converting its timeStamp from seconds to milliseconds; null
   * days and days that fail to convert are skipped.
   */
  private fun updateCalendarMarks() {
    if (videoDays.size >= 0) {
      val dateList = mutableListOf<CalendarDay>()
      for (day in videoDays) {
        if (day != null && day.isHasVideo) {
          val time = (day.timeStamp * 1000)
          var calendarDay = DateUtils2.toCalendarDay(time)
          if (calendarDay != null) {
            dateList.add(calendarDay)
          }
        }
      }
      calendarView!!.setAlertCalendar(*dateList.toTypedArray())
    }
  }

  /**
   * With maxActiveDays 8, maxQueryTime is the end of today and minQueryTime is today's start minus
   * 7 days, so the window covers 8 days including today.
   */
  private fun initTimeRange() {
    var now = DateUtils2.todayStart() / 1000
    maxQueryTime = now + 24 * 60 * 60
    minQueryTime = (now - maxActiveDays * (24 * 60 * 60L) + 24 * 60 * 60)
  }

  /**
   * Replaces imageList with the images from startTime to startTime + dayCount days and switches
   * between the grid and the empty view; on failure it only hides the loading state.
   */
  private fun loadImages(startTime: Long, dayCount: Int) {
    showLoading()
    imageRepository!!.getCloudImages(videoDays, uid!!, cloudKey!!, startTime, startTime + dayCount * (24 * 60 * 60L), -1, object : LoadCallback<List<CloudImageInfo>> {
      override fun onSuccess(data: List<CloudImageInfo>?) {
        dismissLoading()
        imageList.clear()
        if (data != null && data.isNotEmpty()) {
          imageList.addAll(data)
          emptyView!!.visibility = View.GONE
          gridView!!.visibility = View.VISIBLE
        } else {
          emptyView!!.visibility = View.VISIBLE
          gridView!!.visibility = View.GONE
        }
        adapter!!.notifyDataSetChanged()
      }

      override fun onFailure() {
        dismissLoading()
      }
    })
  }


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    CloudManager.cloudComponent.injectImageIndex(this)
    setContentView(R.layout.cl_activity_cloud_image_index)
    setTitle(R.string.cloud_AI)

    dateTextView = findView(R.id.dateTextView) as TextView?
    dateTextView?.setOnClickListener(this)

    gridView = findView(R.id.cloudImageGridView) as StickyGridHeadersGridView?
    emptyView = findView(R.id.cloudImageEmptyLayout)

    if (intent.hasExtra("CURRENT_DATE")) {
      // The !! is covered by the hasExtra check.
      videoDays.addAll(intent.getParcelableArrayListExtra("CURRENT_DATE")!!)
    }

    adapter = CloudImageIndexAdapter(this, imageList)
    gridView?.adapter = adapter
    gridView?.onItemClickListener = this
    gridView?.setOnHeaderSwapListener(this)

    pullToRefresh = findView(R.id.cloudImagePullToRefresh) as AlertPullToRefresh?
    pullToRefresh?.setmHeaderTextId(R.string.cloud_refreshPullDown)
    pullToRefresh?.setmFooterTextId(R.string.cloud_refreshPullUp)
    pullToRefresh?.setIsFooterLoad(true)
    pullToRefresh?.setOnHeaderRefreshListener(HeaderRefreshListener())
    pullToRefresh?.setOnFooterRefreshListener(FooterRefreshListener())

    dateTextView?.text = DateUtils2.formatShortDate(System.currentTimeMillis())
    val view = layoutInflater.inflate(R.layout.cl_imageindex_calendar_popupwindow, null)
    calendarView = view.findViewById(R.id.calendarView) as MaterialCalendarView
    popupWindow = createCalendarPopup(view)

    calendarView!!.showOtherDates = true
    calendarView!!.maximumDate = DateUtils2.toCalendarDay(System.currentTimeMillis())
    calendarView!!.setOnDateChangedListener(DateSelectListener())

    // Must run after videoDays is filled from the intent above.
    updateCalendarMarks()

    uid = intent.getStringExtra("uid")
    // An empty uid here only avoids the null; the uid check below then finishes the activity.
    cloudConfig = deviceManager!!.findDevice(uid ?: "")
    deviceCloudInfo = com.syvolin.cloud.newCloud.download.CloudManager.getInstance().getDeviceCloudInfo(uid ?: "")
    cloudKey = cloudConfig?.firmwareVersion

    if (deviceCloudInfo != null) {
      maxActiveDays = deviceCloudInfo!!.maxVideoActiveDays + 1
    }

    if (!(maxActiveDays > 1)) {
      maxActiveDays = 31
    }

    if (uid == null || cloudKey == null) {
      finish()
      return
    }

    initTimeRange()
    // Loads maxActiveDays days from minQueryTime, which ends exactly at maxQueryTime.
    loadImages(minQueryTime, maxActiveDays)
  }

  /**
   * The range check ignores positions outside imageList; a valid tap returns the image's
   * createTime in milliseconds as CLOUD_SEEK_TIME with RESULT_OK.
   */
  override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
    AppLog.debug("CloudImageIndexActivity", "position:" + position)
    if (position in 0..(imageList.size - 1)) {
      var image = imageList[position]
      var data = Intent()
      data.putExtra("CLOUD_SEEK_TIME", image.createTime)
      setResult(RESULT_OK, data)
      finish()
    }
  }

  /**
   * Keeps the date text and calendar selection in step with the header stuck at the top; position
   * indexes imageList directly.
   */
  override fun onHeaderSwap(position: Int) {
    var image = imageList[position]
    dateTextView!!.text = DateUtils2.formatShortDate(image.createTime)
    calendarView!!.selectedDate = DateUtils2.toCalendarDay(image.createTime)
  }

  /**
   * The first tap refreshes the calendar marks once, then the popup opens below the title bar.
   */
  override fun onClick(v: View) {
    when (v.id) {
      R.id.dateTextView -> {
        if (!dateListLoaded) {
          dateListLoaded = true
          updateCalendarMarks()
        }
        popupWindow!!.showAsDropDown(titleBar)
      }
    }
  }

  internal inner class FooterRefreshListener : AlertPullToRefresh.FooterRefreshListener {

    /**
     * With no images there is no cursor, so the refresh just ends.
     */
    override fun onFooterRefresh(view: AlertPullToRefresh) {
      if (imageList.isEmpty()) {
        pullToRefresh!!.onFooterRefreshComplete()
        return
      }
      // 从最早一张图片往前查询30天
      var cursorTime = imageList[imageList.size - 1].createTime / 1000 - 1
      var queryStartTime = cursorTime - 30 * 24 * 60 * 60
      AppLog.debug("CloudImageIndexActivity", "onFooterRefresh :mQueryStartTime:" + queryStartTime)
      imageRepository!!.getCloudImages(videoDays, uid!!, cloudKey!!, queryStartTime, cursorTime, 100, FooterLoadCallback(this@CloudImageIndexActivity))
    }


    private inner class FooterLoadCallback(activity: CloudImageIndexActivity) : LoadCallback<List<CloudImageInfo>> {

      var activity: CloudImageIndexActivity = activity

      /**
       * The refresh always ends first; only non-empty results are appended after the current
       * oldest image.
       */
      override fun onSuccess(data: List<CloudImageInfo>?) {
        activity.pullToRefresh!!.onFooterRefreshComplete()
        if (data != null && data.isNotEmpty()) {
          activity.imageList.addAll(data)
          activity.adapter!!.notifyDataSetChanged()
        }
      }

      override fun onFailure() {
        activity.pullToRefresh!!.onFooterRefreshComplete()
      }
    }
  }

  internal inner class HeaderRefreshListener : AlertPullToRefresh.HeaderRefreshListener {

    /**
     * Starts one second after the newest shown image so it is not fetched again, and asks for one
     * day from there.
     */
    override fun onHeaderRefresh(view: AlertPullToRefresh) {
      if (imageList.isEmpty()) {
        pullToRefresh!!.onHeaderRefreshComplete()
        return
      }
      var mQueryStartTime = imageList[0].createTime / 1000 + 1

      AppLog.debug("CloudImageIndexActivity", "onHeaderRefresh :queryEndTime:" + maxQueryTime + ",mQueryStartTime:" + mQueryStartTime)
      imageRepository!!.loadCloudImagesForDays(videoDays, uid!!, cloudKey!!, mQueryStartTime, 1, true, HeaderLoadCallback(this@CloudImageIndexActivity))
    }


    private inner class HeaderLoadCallback(activity: CloudImageIndexActivity) : LoadCallback<List<CloudImageInfo>> {

      var activity: CloudImageIndexActivity = activity

      /**
       * Sorts by CloudImageInfo's natural ordering before inserting the batch at the front of the
       * list.
       */
      override fun onSuccess(data: List<CloudImageInfo>?) {
        activity.pullToRefresh!!.onHeaderRefreshComplete()
        if (data != null && data.isNotEmpty()) {
          Collections.sort(data)
          activity.imageList.addAll(0, data)
          activity.adapter!!.notifyDataSetChanged()
        }
      }

      override fun onFailure() {
        activity.pullToRefresh!!.onHeaderRefreshComplete()
      }
    }
  }

  private inner class DateSelectListener : OnDateChangedListener2 {
    /**
     * Builds the selected day's bounds from its date key plus 000000 and 235959, parsed in
     * milliseconds then divided down to seconds; only the start is used to load one day, and the
     * end is only logged.
     */
    override fun onDateChanged(widget: MaterialCalendarView, day: CalendarDay?) {
      if (day != null) {
        dateTextView!!.text = day.format(userSettings!!.isGuest)
        val selectEndTime = DateUtils2.parseCompactTime(day.toDateKey() + "235959") / 1000
        val selectStartTime = DateUtils2.parseCompactTime(day.toDateKey() + "000000") / 1000
        popupWindow!!.dismiss()
        AppLog.debug("CloudImageIndexActivity", "onDateChanged selectEndTime:" + selectEndTime + ",selectStartTime:" + selectStartTime)
        loadImages(selectStartTime, 1)
      }
    }
  }

}
