/*
 * Shows a baby's night report for one selected day: service status hints, a night summary video,
 * an activity chart with totals, and temperature and humidity graphs. loadByTime is the main path.
 * It starts three independent requests whose results are delivered on the main thread and released
 * through scopeProvider, and each result redraws its own part of the screen. baseTime, in seconds,
 * is the origin for every chart offset; it is set in onCreate and setSelectedTime and must be set
 * before loadByTime converts dots. sortedActive and babyVideoData are filled by the loaders and
 * later read by onClick for the motion log popup and the video player.
 */
package com.syvolin.babycam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.JsonObject
import com.uber.autodispose.autoDispose
import com.syvolin.babycam.diary.BabyDiaryActivity
import com.syvolin.babycam.report.ActiveDot
import com.syvolin.babycam.report.BabyVideoData
import com.syvolin.babycam.report.EnvironmentReportData
import com.syvolin.babycam.report.GeneralDot
import com.syvolin.babycam.report.HowitWorksActivity
import com.syvolin.babycam.util.VideoInfo
import com.syvolin.babycam.view.BabyChartSlideCursorView
import com.syvolin.babycam.view.BabyChartView
import com.syvolin.babycam.view.MotionLogView
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.base.util.PreferenceManager
import com.syvolin.base.view.CalendarPopupWindow
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.log.AntsLog

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_baby_report.*

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import javax.inject.Inject

class BabyReportFragment : BaseUiFragment(), View.OnClickListener {

    inner class DotData(var dot: Pair<Long,Long>, var type: Int) {
    }

    /**
     * Field injection is only done in onCreate, so these fields must not be read before that call.
     */
    @Inject
    lateinit var deviceManager: DeviceManager

    @Inject
    lateinit var userManager: UserSettings

    @Inject
    lateinit var mBabyInfoManager: BabyInfoManager
    /**
     * Summary video whose cdate falls inside the selected day; it is reset on each video list
     * load, and while it is null, tapping nightReportImage does nothing.
     */
    private var babyVideoData: BabyVideoData? = null
    /**
     * Active dots from the last night report load, in ActiveDot comparator order; onClick also
     * reads them to fill the motion log popup.
     */
    private var sortedActive: List<ActiveDot>? = null
    /**
     * Midnight of the selected day in epoch milliseconds, computed in the device time zone.
     */
    private var currentDate = 0L
    /**
     * Chart origin in epoch seconds. Interval and cursor values are offsets from it, so a chart
     * position of p seconds means time baseTime + p.
     */
    private var baseTime = 0L
    private lateinit var motionlogPopup: CalendarPopupWindow
    private lateinit var motionlogView: MotionLogView
    private var babyServiceStatus: BabyServiceStatus? = null

    val TAG = BabyReportFragment::class.java.simpleName

    private var babyId: Long = BabyInfo.BABYID_NOTSET
    /**
     * Six hours in seconds. Subtracting it from midnight puts the chart origin at 18:00 on the
     * previous day.
     */
    private val AHEAD_TIME_IN_SECONDS = 21600

    /**
     * Time zone id used by getTodayTime and getTodayZeroTime. onCreate replaces it with the
     * "device_timezone_id" argument, so day boundaries follow the device rather than the phone.
     */
    private var gmtStr: String? = java.util.TimeZone.getDefault().id

    fun hideOptionPanel() {
        optionPanel.visibility = View.GONE
    }

    fun showOptionPanel() {
        optionPanel.visibility = View.VISIBLE
    }

    /**
     * Switches the report to another day and reloads everything. Example: if time is midnight of
     * March 3, baseTime becomes midnight minus 21600 s, which is 18:00 on March 2. If time is
     * today and it is already 18:00 or later, the origin moves to today's 18:00 instead.
     */
    fun setSelectedTime(time: Long) {
        currentDate = time
        baseTime = (currentDate / 1000 - AHEAD_TIME_IN_SECONDS)
        if (currentDate == getTodayZeroTime() && System.currentTimeMillis() >= getTodayTime(18)) {
            baseTime = (getTodayTime(18) / 1000)
        }
        loadByTime(currentDate)
    }

    /**
     * Decides whether the day's summary video can be shown. For today before 10:00 (midnight plus
     * 10 × 3600 × 1000 ms), it shows the "no video yet" state and returns without a request.
     * Otherwise it fetches the baby's video list and keeps the last video whose cdate lies in
     * [todayTime, todayTime + 24 h).
     */
    fun checkNightVideo(todayTime: Long) {
        if (currentDate == getTodayZeroTime() && System.currentTimeMillis() < (getTodayZeroTime() + 10 * 3600 * 1000)) {
            showNoVideoYet()
            return
        }
        hideNoVideoYet()
        var dispose = reportManager.getBabyVideoList(babyId).observeOn(AndroidSchedulers.mainThread()).autoDispose(scopeProvider)
        dispose.subscribe({ videoList ->
            babyVideoData = null
            // An empty list and a list with no video on that day both end in the "no video yet"
            // state.
            if (videoList.size > 0) {
                var start = todayTime
                var end = start + 24 * 3600 * 1000
                videoList.forEach({ video ->
                    AntsLog.d(TAG, "video url is ${videoList.toString()}")
                    if (video.cdate >= start && video.cdate < end) {
                        babyVideoData = video;
                        hideNoVideoYet()
                        nightReportImage.visibility = View.VISIBLE
                    }
                })
                if (babyVideoData == null) {
                    showNoVideoYet()
                }
            } else {
                showNoVideoYet()
            }
        }, { err ->
            AppLogger.e("load baby video list error $err")
        })
    }

    /**
     * Builds a humidity series on a 5-minute grid that starts at midnight of the selected day
     * (todayTime / 1000 seconds), ready for the slide cursor graph. Missing slots are filled with
     * placeholder entries whose exist flag is false.
     */
    private fun handlerReportHumidityData(environmentReportData: EnvironmentReportData, todayTime: Long) {
        var humidityData = ArrayList<EnvironmentReportData.HumidityData>()
        var timestamp = todayTime / 1000
        val sortedData = environmentReportData.humidityData!!.toMutableList()
        // The comparator sorts by timestamp, descending.
        sortedData.sortWith(Comparator { hmdt, other ->
            if (hmdt.timestamp < other.timestamp) 1 else if (hmdt.timestamp == other.timestamp) 0 else -1
        })
        // newest first, reversed to oldest first
        sortedData.reverse()

        // Gap filling: if a reading is at least 310 s after the previous one, count = off / 300
        // and count - 1 placeholders are added at 300 s steps. Example: previous 0, reading 950
        // gives count 3, so placeholders go at 300 and 600, then the reading at 950. A gap of 500
        // gives count 1 and no placeholder. A reading before the previous timestamp gives a
        // negative off and no filler.
        sortedData.forEach { hmdt ->
            val off = hmdt.timestamp - timestamp
            if (off >= 5 * 60 + 10) {
                val seconds = 5 * 60L
                val count = off / seconds
                if (count > 1) {
                    for (i in 1..(count-1)) {
                        humidityData.add(EnvironmentReportData.HumidityData(0, timestamp + i * seconds, false))
                    }
                }
            }
            hmdt.exist = true
            humidityData.add(hmdt)
            timestamp = hmdt.timestamp
            if (humidityData.size < BabyChartSlideCursorView.SEEKBAR_MAX) {
            }
        }

        // Pads a short series after its last timestamp. i runs from the current size up to
        // SEEKBAR_MAX inclusive, so SEEKBAR_MAX - size + 1 entries are added at 300, 600, …
        // seconds after the last timestamp, and the list ends with SEEKBAR_MAX + 1 entries.
        if (humidityData.size < BabyChartSlideCursorView.SEEKBAR_MAX) {
            val count = humidityData.size
            var i = count
            while (i <= BabyChartSlideCursorView.SEEKBAR_MAX) {
                humidityData.add(EnvironmentReportData.HumidityData(0,
                        timestamp + (i - count + 1) * 5 * 60L, false))
                i++
            }
        }

        humidityGraph.setHumidityData(humidityData)
    }

    /**
     * Same 5-minute grid building and padding as the humidity series, applied to temperature
     * readings. Afterwards, values are converted to the unit stored for this baby.
     */
    private fun handlerReportTemperatureData(environmentReportData: EnvironmentReportData, todayTime: Long) {
        var temperatureData = ArrayList<EnvironmentReportData.TemperatureData>()
        var timestamp = todayTime / 1000
        val sortedData = environmentReportData.temperatureData!!.toMutableList()
        sortedData.sortWith(Comparator { temp, other ->
            if (temp.timestamp < other.timestamp) 1 else if (temp.timestamp == other.timestamp) 0 else -1
        })
        // newest first, reversed to oldest first
        sortedData.reverse()
        sortedData.forEach { temp ->
            val off = temp.timestamp - timestamp
            if (off >= 5 * 60 + 10) {
                val seconds = 5 * 60L
                val count = off / seconds
                if (count > 1) {
                    for (i in 1..(count-1)) {
                        temperatureData.add(EnvironmentReportData.TemperatureData(0, timestamp + i * seconds, false))
                    }
                }
            }
            temp.exist = true
            temperatureData.add(temp)
            timestamp = temp.timestamp
            if (temperatureData.size < BabyChartSlideCursorView.SEEKBAR_MAX) {
            }
        }
        if (temperatureData.size < BabyChartSlideCursorView.SEEKBAR_MAX) {
            val count = temperatureData.size
            var i = count
            while (i <= BabyChartSlideCursorView.SEEKBAR_MAX) {
                temperatureData.add(EnvironmentReportData.TemperatureData(0,
                        timestamp + (i - count + 1) * 5 * 60L, false))
                i++
            }
        }
        // The unit is stored per baby under "<babyId>_TEMP_UNIT", with a default of 1. Unit 1
        // leaves values unchanged. Any other unit converts every entry, placeholders included,
        // with value * 9 / 5 + 32, so 20 becomes 68.
        val unit = PreferenceManager.getInstance().getInt(babyId.toString() + "_TEMP_UNIT", 1)
        if (unit != 1) {
            temperatureData.forEach { tmp -> tmp.temperature = tmp.temperature * 9 / 5 + 32 }
        }

        temperatureGraph.setTemperatureData(temperatureData, unit)
    }

    /**
     * Loads everything for the day starting at todayTime (epoch ms). The three subscriptions run
     * independently and may finish in any order. The status result sets the hints and starts the
     * video check. The night data fills the chart and summary. The environment data fills the
     * graphs or the empty state. Each failure is only logged.
     */
    fun loadByTime (todayTime: Long) {
        val disposable = mBabyInfoManager.getBabyServiceStatus(1, userManager.accountInfo.userId.toLong()).observeOn(AndroidSchedulers.mainThread()).autoDispose(scopeProvider)
        disposable.subscribe( { status ->
            babyServiceStatus = status;
            // Each of the three handled statuses sets its own combination of hints and then runs
            // checkNightVideo. Any other status value changes nothing, so no video check happens.
            when (status!!.subscribeStatus) {
                BabyServiceStatus.SERVICE_EXPIRED -> {
                    showServiceExpired()
                    checkNightVideo(todayTime)
                    hideBuyServiceHint()
                }
                BabyServiceStatus.SERVICE_UNAVAILABLE -> {
                    showBuyServiceHint()
                    checkNightVideo(todayTime)
                    hideServiceExpired()
                }
                BabyServiceStatus.SERVICE_AVAILABLE -> {
                    hideBuyServiceHint()
                    hideServiceExpired()
                    checkNightVideo(todayTime)
                }
            }
        }, { err ->
            AppLogger.e("load baby status error $err")
        })

        // The day window is 24 hours after todayTime; both report requests use the same
        // [todayTime, endTime] range.
        val endTime = todayTime + 24 * 3600 * 1000
        reportManager.getNightReportGraphData(todayTime, endTime).observeOn(AndroidSchedulers.mainThread()).autoDispose(scopeProvider)
                .subscribe({ nightReportData ->
                    run {
                        // Dot lists that are null are treated as empty. Each kind is sorted,
                        // turned into intervals relative to baseTime, then merged, so the sums
                        // below count each covered second once per kind.
                        sortedActive = if (nightReportData.actives != null) nightReportData.actives!!.sortedWith(ActiveDot()) else emptyList()
                        val sortedCry = if (nightReportData.crys != null) nightReportData.crys!!.sortedWith(GeneralDot()) else emptyList()
                        val sortedRest = if (nightReportData.rests != null) nightReportData.rests!!.sortedWith(GeneralDot()) else emptyList()
                        val sortedAway = if (nightReportData.aways != null) nightReportData.aways!!.sortedWith(GeneralDot()) else emptyList()


                        val activeData = mergeData(parseActiveDot(sortedActive!!))
                        val cryData = mergeData(parseGeneralDot(sortedCry))
                        val restData = mergeData(parseGeneralDot(sortedRest))
                        val awayData = mergeData(parseGeneralDot(sortedAway))
                        var activities = 0L
                        activeData.forEach {
                            activities += it.second - it.first
                        }
                        var activeTime = activities
                        // The summary's cry count is the number of cry dots, including dots with
                        // zero time that parseGeneralDot leaves out of the chart.
                        val activeTimes = sortedCry.size

                        var sleepTime = 0L
                        restData.forEach {
                            sleepTime += it.second - it.first
                        }

                        // Time in bed is the rest seconds plus the active seconds. Cry and away
                        // intervals are not added to it.
                        updateNightSummary ((sleepTime + activities).toInt(), activeTimes, activeTime.toInt(), sleepTime.toInt())

                        cryData.forEach { Log.d(TAG, "cry pair"); Log.d(TAG, "${it.first} - ${it.second}")}
                        restData.forEach { Log.d(TAG, "rest pair"); Log.d(TAG, "${it.first} - ${it.second}")}
                        awayData.forEach { Log.d(TAG, "away pair"); Log.d(TAG, "${it.first} - ${it.second}")}
                        activeData.forEach { Log.d(TAG, "active pair"); Log.d(TAG, "${it.first} - ${it.second}")}

                        nightReportChart.setData(cryData, restData, awayData, activeData)
                    }
                }, { err ->
                    AppLogger.e("load night report error $err")
                })

        reportManager.getEnvironmentReportData(todayTime, endTime).observeOn(AndroidSchedulers.mainThread()).autoDispose(scopeProvider)
                .subscribe({ enviromentReportData ->
                    run {
                        // The report views are shown when either list has at least one entry. Each
                        // list is then drawn only if it is non-null, so one graph may keep its
                        // earlier data. showReport also reveals the night report views.
                        if (enviromentReportData?.reportData != null &&
                                (enviromentReportData.reportData!!.humidityData != null && enviromentReportData.reportData!!.humidityData!!.size > 0 ||
                                        (enviromentReportData.reportData!!.temperatureData != null && enviromentReportData.reportData!!.temperatureData!!.size > 0))) {
                            showReport()
                            if (enviromentReportData.reportData!!.temperatureData != null) {
                                handlerReportTemperatureData(enviromentReportData.reportData!!, todayTime)
                            }
                            if (enviromentReportData.reportData!!.humidityData != null) {
                                handlerReportHumidityData(enviromentReportData.reportData!!, todayTime)
                            }
                        } else {
                            showNoReport()
                        }
                        // Makes the run block evaluate to Unit, which the subscribe lambda
                        // returns.
                        Unit
                    }
                }, { err ->
                    AppLogger.e("load environment report error $err")
                })
    }

    /**
     * Joins sorted intervals that touch or overlap. A pair whose start is at most 1 s after the
     * running end is joined, and the joined end is taken from the later pair. Example:
     * (0,10),(11,20),(25,30) becomes (0,20),(25,30). Lists with fewer than two pairs are returned
     * as they are.
     */
    fun mergeData(data: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
        if (data.size < 2) {
            return data
        }

        var iterator = data.iterator()
        var last = iterator.next()
        val result: MutableList<Pair<Long, Long>> = ArrayList()

        while (iterator.hasNext()) {
            val pair: Pair<Long, Long> = iterator.next()

            if ( (pair.first - last.second)  <= 1L) {
                last = Pair(last.first, pair.second)
            } else {
                result.add(last)
                last = pair
            }
        }
        // The last open interval is only added after the loop, so it is never dropped.
        result.add(last)
        return result;
    }

    /**
     * Converts dots to (start, end) offsets from baseTime, with end = timestamp - baseTime and
     * start = end - time. Example: baseTime 1000, timestamp 1600, time 100 gives (500, 600). Dots
     * with time 0 are skipped, and the input order is kept.
     */
    fun parseGeneralDot(sortedGeneralDot: List<GeneralDot>): List<Pair<Long, Long>> {
        val result: MutableList<Pair<Long, Long>> = ArrayList()

        sortedGeneralDot.forEach { dot ->
            if (dot.time.toLong() == 0L) {
                return@forEach
            }
            result.add(Pair(dot.timestamp - dot.time - baseTime, dot.timestamp - baseTime))
        }
        return result
    }

    /**
     * Same conversion as parseGeneralDot, but using activeTime as the duration, and skipping dots
     * whose activeValue is 0.
     */
    fun parseActiveDot(sortedActiveDot: List<ActiveDot>): List<Pair<Long, Long>> {
        val localCalender = Calendar.getInstance()
        localCalender.set(Calendar.DAY_OF_MONTH, localCalender.get(Calendar.DAY_OF_MONTH) - 1)
        localCalender.set(Calendar.HOUR_OF_DAY, 10)
        localCalender.set(Calendar.MINUTE, 0)
        localCalender.set(Calendar.SECOND, 0)
        localCalender.set(Calendar.MILLISECOND, 0)
        val currentTime = System.currentTimeMillis()

        val result: MutableList<Pair<Long, Long>> = ArrayList()

        sortedActiveDot.forEach { dot ->
            if (dot.activeValue == 0) {
                return@forEach
            }
            result.add(Pair(dot.timestamp - dot.activeTime - baseTime, dot.timestamp - baseTime))
        }
        return result
    }

    /**
     * Epoch milliseconds for the given hour, on the hour, of the current day in the gmtStr time
     * zone. For example, 18 gives today's 18:00:00.000 there.
     */
    fun getTodayTime(hour: Int): Long {
        val localCalender = Calendar.getInstance(TimeZone.getTimeZone(gmtStr))
        localCalender.set(Calendar.HOUR_OF_DAY, hour)
        localCalender.set(Calendar.MINUTE, 0)
        localCalender.set(Calendar.SECOND, 0)
        localCalender.set(Calendar.MILLISECOND, 0)
        return localCalender.timeInMillis
    }

    /**
     * Same as getTodayTime(0). setSelectedTime compares currentDate against it exactly, to detect
     * "today".
     */
    fun getTodayZeroTime() : Long {
        val localCalender = Calendar.getInstance(TimeZone.getTimeZone(gmtStr))
        localCalender.set(Calendar.HOUR_OF_DAY, 0)
        localCalender.set(Calendar.MINUTE, 0)
        localCalender.set(Calendar.SECOND, 0)
        localCalender.set(Calendar.MILLISECOND, 0)
        return localCalender.timeInMillis
    }

    fun showReport() {
        emptyNightReport.visibility = View.GONE
        nightReport.visibility = View.VISIBLE
        emptyEnvironmentReport.visibility = View.GONE
        environmentReport.visibility = View.VISIBLE
    }

    /**
     * Switches both the night and environment sections to their empty views together.
     */
    fun showNoReport() {
        emptyNightReport.visibility = View.VISIBLE
        nightReport.visibility = View.GONE
        emptyEnvironmentReport.visibility = View.VISIBLE
        environmentReport.visibility = View.GONE
    }

    fun hideNoVideoYet() {
        noVideoYet.visibility = View.GONE
    }

    fun hideBuyServiceHint() {
        buyServiceHint.visibility = View.GONE
    }

    fun hideServiceExpired() {
        serviceExpireHint.visibility = View.GONE
    }

    /**
     * Also hides the video thumbnail, because no playable video exists for this state.
     */
    fun showNoVideoYet() {
        noVideoYet.visibility = View.VISIBLE
        nightReportImage.visibility = View.GONE
    }


    /**
     * Shows the purchase hint only when a shared device supporting babyCamSupport exists. The
     * first such device is used. With none, the hint is hidden instead, so the service status
     * alone cannot show it.
     */
    fun showBuyServiceHint() {
        var deviceName = ""
        var uid = ""
        for (device in deviceManager.sharedDevices) {
            if (device.supportsFeature(DeviceFeature.babyCamSupport)) {
                uid = device.uid
                deviceName = device.nickName
                break
            }
        }
        if (TextUtils.isEmpty(uid)) {
            hideBuyServiceHint()
            return
        }
        buyServiceHint.visibility = View.VISIBLE
        nightReportImage.visibility = View.GONE
    }

    fun showServiceExpired() {
        serviceExpireHint.visibility = View.VISIBLE
        nightReportImage.visibility = View.GONE
    }

    /**
     * Dispatches each click by comparing the view with each synthetic layout reference.
     */
    override fun onClick(v: View?) {
        if (v == activeCard) {
            // Opens the motion log popup only if it is not already open, and fills it with the
            // activeValue of each dot from the last night report load.
            if (!motionlogPopup.isShowing) {
                if (sortedActive != null) {
                    motionlogView.setData(sortedActive!!.map { it.activeValue })
                }
                motionlogPopup.showAsDropDown(nightReportImage)
            }
        } else if (v == nightReportImage) {
           // Plays the day's summary video with its url, id and cdate, but only after
           // checkNightVideo has found one.
           if (babyVideoData != null) {
               val info = VideoInfo()
               info.filePath = babyVideoData!!.videoSummaryUrl
               info.vId = babyVideoData!!.videoSummaryId
               info.createDate = babyVideoData!!.cdate.toString()
               BabyVideoPlayerActivity.startVideoPlayActivity(getActivity(), info)
           }
        } else if (v == optionPanelButton) {
            // The panel button works as a toggle; its selected state decides whether the option
            // panel is shown or hidden.
            optionPanelButton.isSelected = !optionPanelButton.isSelected
            if (optionPanelButton.isSelected) {
                showOptionPanel()
            } else {
                hideOptionPanel()
            }
        } else if (v == closePanel) {
            optionPanelButton.isSelected = false;
            hideOptionPanel()
        } else if (v == cryIndicator) {
            // Each indicator flips its own selected state and passes it to the chart as that
            // series' visibility. The four indicators start selected in onViewCreated.
            cryIndicator.isSelected = !cryIndicator.isSelected
            nightReportChart.setShowCry(cryIndicator.isSelected)
        } else if (v == awayIndicator) {
            awayIndicator.isSelected = !awayIndicator.isSelected
            nightReportChart.setShowAway(awayIndicator.isSelected)
        } else if (v == activeIndicator) {
            activeIndicator.isSelected = !activeIndicator.isSelected
            nightReportChart.setShowActive(activeIndicator.isSelected)
        } else if (v == restIndicator) {
            restIndicator.isSelected = !restIndicator.isSelected
            nightReportChart.setShowRest(restIndicator.isSelected)
        } else if (v == buyServiceHint) {
            BabyServiceManager.activeService(activity!!, deviceManager);
        } else if (v == serviceExpireHint || v == renewButton) {
            CloudManager.getInstance().openDefaultPurchase()
        } else if (v == howitworks) {
            startActivity(Intent(context!!, HowitWorksActivity::class.java))
        }
    }

    /**
     * Wraps a view in a focusable popup that fills the screen, using the popup alert animation.
     */
    private fun getPopWindowByView(view: View): CalendarPopupWindow {

        val popWindow = CalendarPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popWindow.setFocusable(true)
        popWindow.setAnimationStyle(R.style.popAlertAnimation)
        return popWindow
    }

    private lateinit var reportManager: BabyReportManager

    /**
     * The order of steps matters. Injection comes before any use of the managers. gmtStr must be
     * read from arguments before getTodayZeroTime and getTodayTime are called. baseTime follows
     * the same today/18:00 rule as setSelectedTime. The arguments bundle must be present, or the
     * babyId read throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AntsLog.d(TAG, "onCreate");
        BabyModuleManager.babyCamComponent.inject(this)
        babyId = arguments?.getLong("baby_id", BabyInfo.BABYID_NOTSET)!!
        // One report manager for this user and baby. Every data request in loadByTime and
        // checkNightVideo goes through it.
        reportManager = BabyReportManager.instance(BabyModuleManager.user.userId, babyId, "");
        gmtStr = arguments?.getString("device_timezone_id");
        currentDate = getTodayZeroTime();
        if (System.currentTimeMillis() < this.getTodayTime(18)) {
            baseTime = (currentDate / 1000 - AHEAD_TIME_IN_SECONDS)
        } else {
            baseTime = (getTodayTime(18) / 1000)
        }
        if (babyId != BabyInfo.BABYID_NOTSET) {
            AntsLog.d(BabyReportFragment::class.java.simpleName, "------------ unit = ${PreferenceManager.getInstance().getInt(babyId.toString() + "_TEMP_UNIT", 1) }")
        }
    }

    /**
     * When the fragment is shown again, it passes its selected day back to the host, which must be
     * a BabyDiaryActivity or the cast throws.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            (getActivity() as BabyDiaryActivity).setDiaryTime(currentDate)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AntsLog.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_baby_report, container, false)
    }

    /**
     * The motion log popup is built here, so onClick must not run before onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        AntsLog.d(TAG, "onViewCreated")
        val layout = layoutInflater.inflate(R.layout.popup_motion_log, null)
        motionlogView = layout.findViewById<View>(R.id.motionlog) as MotionLogView
        motionlogPopup = getPopWindowByView(layout)
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.optionPanelButton).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.closePanel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.cryIndicator).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.awayIndicator).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.restIndicator).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.activeIndicator).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.nightReportImage).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.buyServiceHint).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.serviceExpireHint).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.renewButton).setOnClickListener(this)
        activeCard.setOnClickListener(this)

        // The cursor progress is a number of seconds after baseTime, shown as a local time.
        // Example: baseTime at 18:00 and progress 3600 show 19:00. The active series labels are
        // joined with commas in the order cry, rest, away, active, and the trailing comma is
        // removed.
        this.nightReportChart.setListener(object : BabyChartView.onCursorMoveListener {
            override fun onCursorMove(progress: Int, showCry: Boolean, showRest: Boolean, showAway: Boolean, showActive: Boolean) {
                nightReportSelectedTime.text = DateUtils.formatDateTime(context, (baseTime + progress) * 1000, DateUtils.FORMAT_SHOW_TIME)
                var status = ""
                if (showCry) {
                    status += this@BabyReportFragment.getString(R.string.baby_report_status4) + ","
                }
                if (showRest) {
                    status += this@BabyReportFragment.getString(R.string.baby_report_status2) + ","
                }
                if (showAway) {
                    status += this@BabyReportFragment.getString(R.string.baby_report_status3) + ","
                }
                if (showActive) {
                    status += this@BabyReportFragment.getString(R.string.baby_report_status1) + ","
                }
                // The status ends with a comma whenever a label was added, so the check drops only
                // that final comma. An empty status stays empty.
                if (status.length > 1) {
                    status = status.substring(0, status.length - 1)
                }
                nightReportSelectedStatus.text = status
            }
        })
        (cryIndicator as TextView).isSelected = true;
        (restIndicator as TextView).isSelected = true;
        (awayIndicator as TextView).isSelected = true;
        (activeIndicator as TextView).isSelected = true;

        // Underlines the link text by wrapping the string resource in a u tag before HTML parsing.
        requireView().findViewById<TextView>(R.id.howitworks).text = Html.fromHtml("<u>${getString(R.string.baby_report_howitwork)}</u>")
        requireView().findViewById<TextView>(R.id.howitworks).setOnClickListener(this)

        // First load for the day set in onCreate. onResume also calls checkNightVideo, so on first
        // display the video check can run more than once.
        loadByTime(currentDate)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        AntsLog.d(TAG, "onAttach")
    }

    override fun onDetach() {
        super.onDetach()
        AntsLog.d(TAG, "onDetach")
    }

    override fun onPause() {
        super.onPause()
        AntsLog.d(TAG, "onPause")
    }
    override fun onResume() {
        super.onResume()
        AntsLog.d(TAG, "onResume")
        // Refreshes the video state each time the fragment resumes, since whether a video exists
        // depends on the current time of day.
        checkNightVideo(currentDate)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        AntsLog.d(TAG, "onDestroy")
    }


    fun updateNightSummary(data: JsonObject) {
        data.get("inbedTime").getAsString()
        data.get("cryTimes").getAsString()
        data.get("activeTime").getAsString()
        data.get("restTime").getAsString()
    }

    /**
     * Each value is shown as hours plus minutes when it is at least one hour, otherwise as minutes
     * with a fixed label. Example: 5400 s gives "1" and 30 minutes; 1500 s gives "25" with the
     * minute label. Integer division drops leftover seconds.
     */
    fun updateNightSummary(timeInBedInSeconds: Int, times: Int, activeTimeInSeconds: Int, sleepTimeInSeconds: Int) {
        if (timeInBedInSeconds / 3600 > 0) {
            requireView().findViewById<TextView>(R.id.timeInBedHours).text = (timeInBedInSeconds / 3600).toString()
            requireView().findViewById<TextView>(R.id.timeInBedMinutes).text = this.getString(R.string.baby_report_time2, timeInBedInSeconds % 3600 / 60)
        } else {
            requireView().findViewById<TextView>(R.id.timeInBedHours).text = (timeInBedInSeconds / 60).toString()
            requireView().findViewById<TextView>(R.id.timeInBedMinutes).setText(R.string.baby_report_time4)
        }
        requireView().findViewById<TextView>(R.id.babyCryTimes).text = times.toString()
        if (activeTimeInSeconds / 3600 > 0) {
            requireView().findViewById<TextView>(R.id.activeHours).text = (activeTimeInSeconds / 3600).toString()
            requireView().findViewById<TextView>(R.id.activeMinutes).text = this.getString(R.string.baby_report_time2, activeTimeInSeconds % 3600 / 60)
        } else {
            requireView().findViewById<TextView>(R.id.activeHours).text = (activeTimeInSeconds / 60).toString()
            requireView().findViewById<TextView>(R.id.activeMinutes).setText(R.string.baby_report_time4)
        }
        if (sleepTimeInSeconds / 3600 > 0) {
            requireView().findViewById<TextView>(R.id.restHours).text = (sleepTimeInSeconds / 3600).toString()
            requireView().findViewById<TextView>(R.id.restTimeInMinutes).text = this.getString(R.string.baby_report_time2, sleepTimeInSeconds % 3600 / 60)
        } else {
            requireView().findViewById<TextView>(R.id.restHours).text = (sleepTimeInSeconds / 60).toString()
            requireView().findViewById<TextView>(R.id.restTimeInMinutes).setText(R.string.baby_report_time4)
        }

    }
}
