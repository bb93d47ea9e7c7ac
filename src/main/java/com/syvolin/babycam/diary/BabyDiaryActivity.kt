/*
 * Hosts a two-tab screen for one baby, a diary tab and a report tab, each backed by a fragment
 * that is created on first use in the same container and then toggled with hide and show
 * transactions. A single calendar popup is shared by both tabs. Switching tabs changes which days
 * are marked and how far back a date can be picked. Picking a day updates the header label and
 * passes the time to the fragments. The time zone id in gmtstr is settled in onCreate before
 * either fragment or any calendar fetch uses it, and the collapsing app bar drives the header fade
 * and the back button position.
 */
package com.syvolin.babycam.diary

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.uber.autodispose.AutoDispose
import com.syvolin.babycam.BabyDiaryManager
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.BabyReportCalendar
import com.syvolin.babycam.BabyReportFragment
import com.syvolin.babycam.BabyReportManager
import com.syvolin.babycam.R
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.base.view.calendar.CalendarUtils
import com.syvolin.base.view.calendar.MaterialCalendarView
import com.syvolin.base.view.calendar.OnDateChangedListener
import com.syvolin.babycam.util.DateUtil
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseActivity
import com.syvolin.base.util.ScreenUtils
import com.syvolin.base.view.CalendarPopupWindow

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_baby_diary.*
import kotlinx.android.synthetic.main.alert_calendar_popupwindow_baby.view.*

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import javax.inject.Inject

/**
 * Acts as its own click listener, so one onClick routes the back, calendar and tab clicks by view
 * id.
 */
class BabyDiaryActivity : BaseActivity(), View.OnClickListener {
    /**
     * Values for the "baby_show_fragment" extra; onCreate opens the report tab for any value other
     * than SHOW_DIARY.
     */
    companion object {
        @JvmStatic
        val SHOW_DIARY = 0
        @JvmStatic
        val SHOW_REPORT = 1
    }
    /**
     * Built once in onCreate around the inflated calendar view and shown below rlDiaryTime on
     * click.
     */
    private var calendarPopup: CalendarPopupWindow?=null
    private var babyDiaryManager : BabyDiaryManager?= null
    private var babyDiaryFragment: BabyDiaryFragment? = null
    private var babyReportFragment : BabyReportFragment ?= null
    /**
     * Days marked for each tab, null until their fetch returns; showDiary and showReport reapply
     * them whenever the shared calendar switches tabs.
     */
    private var babyDiaryCalendar:Array<CalendarDay>? = null
    private var babyReportCalendar:Array<CalendarDay>? = null
    private var mCalendarView: MaterialCalendarView?=null
    /**
     * Starts at today and afterwards holds the last day picked in the calendar.
     */
    private var selectedDate = CalendarDay.today()
    private var babyId = 0L
    /**
     * Pixel range over which the header fades, set in onCreate.
     */
    private var scrollHeight = 0
    /**
     * Last applied alpha, so layout work runs only when the collapse fraction actually changes.
     */
    private var mAlpha = 0f
    /**
     * Extra top margin the back button gains at full alpha.
     */
    private var diffTopMargin = 0
    /**
     * Time zone id passed to both fragments as "device_timezone_id" and used to turn fetched
     * timestamps into calendar days.
     */
    private lateinit var gmtstr : String
    private var babyInfo : BabyInfo ?= null
    @Inject
    lateinit var babyInfoManager: BabyInfoManager
    @Inject
    lateinit var devicesManager: DeviceManager

    /**
     * Also reached from both back icons through onClick; the caller receives RESULT_CANCELED with
     * no data.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, null)
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivBack2 -> onBackPressed()
            R.id.rlDiaryTime->{
                // The arrow image changes while the popup is open; the dismiss listener set in
                // initCalendarPopWindow switches it back.
                ivArrow.setImageResource(R.drawable.alert_push_next)
                calendarPopup?.showAsDropDown(rlDiaryTime)
            }
            R.id.tabDiary->{
                showDiary()
            }
            R.id.tabReport->{
                showReport()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baby_diary)
        BabyModuleManager.babyCamComponent.inject(this)
        // Falls back to 0 when the extra is absent, and that value is then looked up like any
        // other id.
        babyId = intent.getLongExtra("baby_id",0)
        val fragmentToShow = intent.getIntExtra("baby_show_fragment",SHOW_DIARY)
        // Uids of the devices bound to this baby, or null when the map has no entry for the id.
        var uidset : Set<String>? = babyInfoManager.babyDeviceMap[babyId]
        var tz = TimeZone.getDefault()
        gmtstr = tz.id
        // prefer the time zone of the baby's first bound device
        if (uidset!=null && uidset.isNotEmpty()){
            // Which uid counts as first depends on the set's iteration order.
            var uid = uidset!!.first()!!
            var device = devicesManager.findDevice(uid)
            if (device != null && !TextUtils.isEmpty(device.serialNumber)) {
                // The device's serialNumber value is used as the time zone id, both for gmtstr and
                // for CalendarUtils, so calendar days built later follow that zone.
                gmtstr = device.serialNumber
                CalendarUtils.setTimezone(TimeZone.getTimeZone(device.serialNumber))
            }
        }
        // The calendar view must exist before the popup that wraps it, and both must exist before
        // showDiary or showReport touch mCalendarView.
        initCalendarPopWindow(initCalendarView())
        ivBack.setOnClickListener(this)
        ivBack2.setOnClickListener(this)
        rlDiaryTime.setOnClickListener(this)
        // A baby passed in the intent is shown at once; otherwise it is loaded by id, and the
        // header is filled on the main thread with the subscription tied to scopeProvider.
        if (intent.hasExtra("baby_info")){
            babyInfo = intent.getSerializableExtra("baby_info") as BabyInfo
            tvName.text = babyInfo?.nickName
            tvServerTime.text = getAgeString(getAge(babyInfo!!.birthDay))
            if (babyInfo!=null){
                babyInfo!!.loadAvatar(this,ivIcon)
            }
        }else{
            babyInfoManager.getBabyById(babyId)
                    .observeOn(AndroidSchedulers.mainThread())?.`as`(AutoDispose.autoDisposable(scopeProvider))
                    ?.subscribe(Consumer {
                        babyInfo = it
                        if (babyInfo!=null){
                            tvName.text = babyInfo?.nickName
                            tvServerTime.text = getAgeString(getAge(babyInfo!!.birthDay))
                            if (babyInfo!=null){
                                babyInfo!!.loadAvatar(this,ivIcon)
                            }
                        }
                    })
        }


        tabLayout.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 0 is the diary and 1 is the report. When showDiary and showReport
                // select a tab that is already selected, TabLayout reports a reselect, which is
                // ignored here, so this does not loop.
                when (tab!!.position) {
                    0 -> {
                        showDiary()
                    }
                    1 -> {
                        showReport()
                    }
                }
            }

        })
        // Collapse range in pixels: the 115dp height minus the 30dp height.
        scrollHeight = resources.getDimensionPixelSize(R.dimen.height_115dp) - resources.getDimensionPixelSize(R.dimen.height_30dp)
        diffTopMargin = resources.getDimensionPixelSize(R.dimen.layout_margin_46dp) - resources.getDimensionPixelSize(R.dimen.layout_margin_39dp)

        // fade the baby header and move the back button as the app bar collapses
        app_bar_layout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. With scrollHeight 85 and an offset of -42, dy is 43 and alpha is
                // about 0.51; offsets past -85 clamp alpha to 0.
                val dy = verticalOffset + scrollHeight
                var alpha = dy * 1.0f / scrollHeight
                if (alpha > 1f) {
                    alpha = 1f
                } else if (alpha <= 0f) {
                    alpha = 0f
                }
                if (mAlpha != alpha) {
                    mAlpha = alpha
                    llBabyInfo.setAlpha(mAlpha)
                    ivBack.setAlpha(mAlpha)
                    // The second back icon uses the inverse alpha, so one icon fades in as the
                    // other fades out.
                    ivBack2.setAlpha(1-mAlpha)
                    val layoutParams = flBack.getLayoutParams() as LinearLayout.LayoutParams
                    // The top margin slides from 39dp at alpha 0 to 46dp at alpha 1.
                    layoutParams.topMargin = (resources.getDimensionPixelSize(R.dimen.layout_margin_39dp) + diffTopMargin * mAlpha).toInt()
                    flBack.setLayoutParams(layoutParams)
                }

            }
        })
        // Opens the tab requested by the intent; this runs last, so the listeners and the calendar
        // are already in place.
        if (fragmentToShow==SHOW_DIARY){
            showDiary()
        }else{
            showReport()
        }
    }

    private fun initCalendarPopWindow(v: View) {

        calendarPopup = CalendarPopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
        calendarPopup?.isFocusable = true
        calendarPopup?.setBackgroundDrawable(BitmapDrawable())
        calendarPopup?.animationStyle = R.style.popAlertAnimation
        // A touch that reaches the content view itself dismisses the popup; returning false leaves
        // the event unconsumed.
        v.setOnTouchListener { v, event -> calendarPopup?.dismiss()
            false }
        calendarPopup?.setOnDismissListener { ivArrow.setImageResource(R.drawable.alert_pull_next) }
    }

    /**
     * Inflates the popup layout, lifts its content 56dp above the bottom, and caps both the shown
     * month and the latest selectable day at today.
     */
    private fun initCalendarView():View{
        var dateview = LayoutInflater.from(this).inflate(R.layout.alert_calendar_popupwindow_baby, null)
        var layoutParams = dateview.content_ll.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(0, 0, 0, ScreenUtils.Companion.dpToPx(56f, this).toInt())
        dateview.content_ll.layoutParams = layoutParams
        mCalendarView =  dateview.calendarView
        mCalendarView?.currentDate = CalendarDay.today()
        mCalendarView?.maximumDate = CalendarDay.today()
        mCalendarView?.setShowOtherDates(true)
        mCalendarView?.setOnDateChangedListener(object : OnDateChangedListener{
            // The popup closes, the header label changes, and each fragment gets the new time only
            // if it exists and is resumed.
            override fun onDateChanged(widget: MaterialCalendarView, day: CalendarDay) {
                selectedDate = day
                mCalendarView?.setSelectedDate(selectedDate)
                calendarPopup?.dismiss()
                setDiaryTime(selectedDate!!.date.time)
                if (babyDiaryFragment!=null && babyDiaryFragment!!.isResumed){
                    babyDiaryFragment?.loadDiaryForSelectTime(selectedDate.date.time)
                }
                if (babyReportFragment!=null && babyReportFragment!!.isResumed){
                    babyReportFragment?.setSelectedTime(selectedDate.date.time)
                }

            }
        })
        // The calendar opens with selectedDate, which is today at this point.
        mCalendarView?.setSelectedDate(selectedDate)
        return dateview
    }
    
    /**
     * Selects tab 0 and, on first call only, adds the diary fragment with the baby id and time
     * zone and starts the diary-day fetch. It then hides the report fragment, shows the diary
     * fragment and resets the calendar marks and the earliest date.
     */
    private fun showDiary(){
        tabLayout.getTabAt(0)?.select()
        if (babyDiaryFragment == null) {
            var bundle = Bundle()
            bundle.putLong("baby_id",babyId)
            bundle.putString("device_timezone_id",gmtstr)
            babyDiaryFragment = BabyDiaryFragment()
            babyDiaryFragment?.arguments = bundle
            var fs = supportFragmentManager.beginTransaction()
            fs.add(R.id.llDiaryContent,babyDiaryFragment!!)
            fs.commitAllowingStateLoss()
            // This check sits inside the first-creation branch, so the fetch runs at most once per
            // activity instance.
            if (babyDiaryCalendar ==null || babyDiaryCalendar!!.isEmpty()){
                babyDiaryManager = BabyDiaryManager.instance(BabyModuleManager.user.getUserId(), babyId)
                babyDiaryManager?.apply {
                    val observable = getDiaryCalendar(babyId)
                    observable?.observeOn(AndroidSchedulers.mainThread())?.`as`(AutoDispose.autoDisposable(scopeProvider))
                            ?.subscribe(object : Consumer<List<BabyDiary.BabyDiaryCalendar>> {
                                override fun accept(t: List<BabyDiary.BabyDiaryCalendar>) {
                                    var list = arrayListOf<CalendarDay>()
                                    for (calendar in t) {
                                        // Only days with at least one entry are marked.
                                        if (calendar.count > 0) {
                                            // Timestamps are read in the gmtstr zone so that each
                                            // marked day matches the device's calendar day.
                                            val instance = Calendar.getInstance(TimeZone.getTimeZone(gmtstr))
                                            instance.timeInMillis = calendar.date
                                            val date = CalendarDay.from(instance)
                                            list.add(date)
                                        }
                                    }
                                    if (list.isNotEmpty()){
                                        // The last marked entry is compared with today through
                                        // DateUtil.getTodayMilliSeconds; when they differ, the
                                        // fragment resets its no-diary-today tip.
                                        val lasttime = list[list.size-1].date.time
                                        if (DateUtil.getTodayMilliSeconds(lasttime) != DateUtil.getTodayMilliSeconds(System.currentTimeMillis())){
                                            babyDiaryFragment?.resetTodayNoDiaryTip()
                                        }
                                    }
                                    babyDiaryCalendar = list.toTypedArray()
                                    mCalendarView?.setAlertCalendar(*babyDiaryCalendar!!)
                                }
                            })
                }
            }
        }

        babyReportFragment?.apply {
            if (isVisible){
                supportFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
            }
        }

        supportFragmentManager.beginTransaction().show(babyDiaryFragment!!).commitAllowingStateLoss()
        // Both tabs share one calendar view, so each switch re-applies that tab's marked days. The
        // array may still be null here (no day marked then); the fetch callback sets it once results arrive.
        mCalendarView?.setAlertCalendar(*(babyDiaryCalendar ?: arrayOf()))
        // A null minimum date removes the seven-day limit that showReport sets.
        mCalendarView?.setMinimumDate(null)
    }

    /**
     * Mirrors showDiary for tab 1: on first call it creates the report fragment and fetches report
     * days, then swaps visibility and limits the calendar to the last seven days.
     */
    private fun showReport(){
        tabLayout.getTabAt(1)?.select()
        if (babyReportFragment == null){
            var bundle = Bundle()
            bundle.putLong("baby_id",babyId)
            bundle.putString("device_timezone_id",gmtstr)
            babyReportFragment = BabyReportFragment()
            babyReportFragment?.arguments = bundle
            var fs = supportFragmentManager.beginTransaction()
            fs.add(R.id.llDiaryContent,babyReportFragment!!)
            fs.commitAllowingStateLoss()
            if (babyReportCalendar ==null || babyReportCalendar!!.isEmpty()){
                var reportManager = BabyReportManager.instance(BabyModuleManager.user.getUserId(),babyId,"")
                // reports cover the last seven days up to the end of today
                val todayZeroTime = getTodayZeroTime()
                // With today's midnight at T, the query runs from T minus 518,400,000 ms (six
                // days) to T plus 86,400,000 ms, which covers seven whole days.
                val starttime = todayZeroTime-6*24*3600*1000L
                val endtime = todayZeroTime+1*24*3600*1000L
                val observable = reportManager.getReportCalendar(starttime,endtime)
                observable?.observeOn(AndroidSchedulers.mainThread())?.`as`(AutoDispose.autoDisposable(scopeProvider))
                        ?.subscribe(object : Consumer<List<BabyReportCalendar>> {
                            override fun accept(t: List<BabyReportCalendar>) {
                                var list = arrayListOf<CalendarDay>()
                                for (calendar in t) {
                                    val instance = Calendar.getInstance(TimeZone.getTimeZone(gmtstr))
                                    // Entries with a zero data count are skipped and stay
                                    // unmarked.
                                    if (calendar.dataCount.equals(0)){
                                        continue
                                    }
                                    // dataTime is in seconds, so it is multiplied by 1000 to get
                                    // milliseconds.
                                    instance.timeInMillis = calendar.dataTime*1000
                                    val date = CalendarDay.from(instance)
                                    list.add(date)
                                }
                                babyReportCalendar = list.toTypedArray()
                                mCalendarView?.setAlertCalendar(*babyReportCalendar!!)
                            }
                        })
            }

        }
        babyDiaryFragment?.apply {
            if (isVisible){
                supportFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
            }
        }
        supportFragmentManager.beginTransaction().show(babyReportFragment!!).commitAllowingStateLoss()
        mCalendarView?.setAlertCalendar(*(babyReportCalendar ?: arrayOf()))
        val today = CalendarDay.today()
        val c = today.calendar.clone() as Calendar
        // Going back six days from today gives a picker range, together with the maximum date of
        // today, of the same seven days the report fetch covers.
        c.add(Calendar.DAY_OF_MONTH, -6)
        mCalendarView?.setMinimumDate(CalendarDay.from(c))
    }

    /**
     * Computes years, months and days since the birthday in the default zone, borrowing as needed.
     * For a birthday on day 20 of month 3 and today on day 10 of month 5 in the same year, day is
     * -10, so month drops to 1 and the previous month's 30 days are added, which gives 0 years, 1
     * month and 20 days.
     */
    fun getAge(birthday: Long): IntArray {
        val cal = GregorianCalendar()
        cal.timeInMillis = birthday
        val today = Calendar.getInstance()
        var year = today.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
        var month = today.get(Calendar.MONTH) - cal.get(Calendar.MONTH)
        var day = today.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH)

        if (day < 0) {
            month -= 1
            today.add(Calendar.MONTH, -1)
            day += today.getActualMaximum(Calendar.DAY_OF_MONTH)
        }

        // A negative month borrows a year; for example, a birth month index of 10 and a current
        // index of 2 give -8, which becomes 4, and the year count drops by one.
        if (month < 0) {
            month += 12
            month %= 12
            year--
        }
        println("年龄：$year" + "年" + month + "月" + day + "天")
        return intArrayOf(year, month, day)
    }

    /**
     * Expects the three-element array from getAge; when the year is zero, the string without a
     * year is used.
     */
    fun getAgeString(ageArry: IntArray): String {
        val year=ageArry[0]
        val month=ageArry[1]
        val day=ageArry[2]
        if (year == 0) {
            return getString(R.string.baby_service_info_birthday_blank, month, day)
        } else {
            return getString(R.string.baby_service_info_birthday_blank_year, year, month, day)
        }
    }

    /**
     * Shows the "today" string only when the time equals exactly CalendarDay.today()'s start
     * value; otherwise it shows the formatted date. It also moves the calendar selection to the
     * same time.
     */
    fun setDiaryTime(time:Long){
        if (time == CalendarDay.today().date.time) {
            tvDiaryTime.setText(getString(R.string.baby_report_date1))
        }else{
            tvDiaryTime.setText(DateUtil.formatToYearMonthDay(time))
        }
        val instance = CalendarUtils.getInstance()
        instance.timeInMillis = time
        mCalendarView?.setSelectedDate(instance)
    }
    /**
     * Midnight of the current day in the gmtstr zone, in epoch milliseconds; showReport uses it as
     * the anchor for the report query.
     */
    fun getTodayZeroTime(): Long {
        val timeZone = TimeZone.getTimeZone(gmtstr)
        val cal = Calendar.getInstance(timeZone)

        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        return cal.timeInMillis
    }
}
