/*
 * Shows three PickerView wheels for year, month and day, and reports the chosen date within the
 * range from the configured start date to today. setStartDate sets the lower bound. Each show()
 * reads today's date and calls setupPickers, which fills the wheels and resets the selection to
 * the start date. Picking a year refills the month wheel and then the day wheel; picking a month
 * refills only the day wheel, and each refill clamps the held month or day into the new range. The
 * year, month and day fields hold the current selection, which the confirm button formats and
 * passes to OnDateSelectedListener.
 */
package com.dorvania.yicamera.widget.datepicker

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.syvolin.babycam.R
import com.syvolin.babycam.view.PickerView
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

/**
 *
 * 滚动选择日期对话框
 *
 */
class DatePickerDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private var confirmView: TextView? = null
    /**
     * One-based month and day of the current selection; month is turned into the zero-based
     * Calendar month wherever a Calendar is set.
     */
    var year = 0
    var month = 0
    var day = 0
    private var yearPicker: PickerView? = null
    private var monthPicker: PickerView? = null
    private var dayPicker: PickerView? = null
    private var confirmClickListener: View.OnClickListener? = null
    private var selectedDate: String? = null
    private var listener: OnDateSelectedListener? = null
    /**
     * The lower bound stays at year 1, month 1, day 1 unless setStartDate is called before show.
     */
    private var startYear = 1
    private var startMonth = 1
    private var startDay = 1
    private lateinit var daysArrays: Array<ArrayList<String>?>
    /**
     * Two-digit day labels indexed by day minus one, so entry 0 is day 1.
     */
    private val days = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31")
    /**
     * Replaced in init by the R.array.month resource. Months are looked up by position (i - 1) and
     * read back with indexOf, so the array needs twelve distinct labels in calendar order.
     */
    var months = listOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")
        private set
    private var offsetY = 0f
    private lateinit var decimalFormat: DecimalFormat
    private lateinit var calendar: Calendar

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_simple_scroll_date_picker, null)
        decimalFormat = DecimalFormat("00")
        calendar = GregorianCalendar.getInstance()
        // Loaded before any wheel is filled, so every month label comes from the resource.
        months = getContext().resources.getStringArray(R.array.month).toList()
        setContentView(view)
        bindViews(view)
    }

    private fun bindViews(view: View) {
        confirmView = view.findViewById<View>(R.id.confirm) as TextView?
        yearPicker = view.findViewById<View>(R.id.year_picker) as PickerView?
        monthPicker = view.findViewById<View>(R.id.month_picker) as PickerView?
        dayPicker = view.findViewById<View>(R.id.date_picker) as PickerView?
        confirmClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                val id = v.id
                if (confirmView != null && id == confirmView!!.id) {
                    val year = year
                    val month = month
                    val day = day
                    // Example: year 2023, month 4 and day 7 give "2023-04-07"; the year is not
                    // padded. The click does not dismiss the dialog, and the second listener
                    // argument is always null.
                    selectedDate = String.format("%s-%s-%s", year.toString(), DecimalFormat("00").format(month.toLong()), DecimalFormat("00").format(day.toLong()))
                    if (listener != null) {
                        listener!!.onDateSelected(selectedDate, null)
                    }
                }
            }
        }
        confirmView?.setOnClickListener(confirmClickListener)
    }

    private fun populateDays(startYear: Int, startMonth: Int, startDay: Int, endYear: Int, endMonth: Int, endDay: Int) {

        var startDay = startDay
        var endDay = endDay
        // Moves the shared calendar to the first day of the selected month, so getActualMaximum
        // returns that month's length, such as 29 for February 2024.
        calendar[year, month - 1] = 1
        val maxDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // A range inside one month keeps the given start and end days. Otherwise the start month
        // runs from startDay to the month's end, the end month from 1 to endDay, and any month in
        // between from 1 to its end.
        if (startYear != endYear || startMonth != endMonth) {
            if (year == startYear && month == startMonth) {
                endDay = maxDayCount
            } else if (year == endYear && month == endMonth) {
                startDay = 1
            } else {
                startDay = 1
                endDay = maxDayCount
            }
        }
        val days = ArrayList<String>()
        for (i in startDay..endDay) {
            days.add(this.days[i - 1])
        }
        dayPicker?.setDataList(days)
        // Clamps the held day into the new range and selects it by offset from the first label.
        // Example: start 2023-03-15, today 2024-02-10 and held day 20; choosing February 2024
        // gives labels 01 to 10, day 10 and index 9.
        if (day < startDay) {
            day = startDay
        } else if (day > endDay) {
            day = endDay
        }
        dayPicker?.setSelected(day - startDay)
    }

    private fun populateMonths(startYear: Int, startMonth: Int, startDay: Int, endYear: Int, endMonth: Int, endDay: Int) {
        var startMonth = startMonth
        var endMonth = endMonth
        // For a multi-year range, the start year offers startMonth to 12, the end year 1 to
        // endMonth, and a year in between 1 to 12. A single-year range keeps startMonth to
        // endMonth.
        if (year == startYear && year != endYear) {
            endMonth = 12
        } else if (startYear != endYear) {
            if (year == endYear) {
                startMonth = 1
            } else {
                startMonth = 1
                endMonth = 12
            }
        }
        val monthStr = ArrayList<String>()
        for (i in startMonth..endMonth) {
            monthStr.add(months[i - 1])
        }
        monthPicker?.setDataList(monthStr)
        // Same clamping as in populateDays; it must finish first, because populateDays reads the
        // clamped month.
        if (month < startMonth) {
            month = startMonth
        } else if (month > endMonth) {
            month = endMonth
        }
        monthPicker?.setSelected(month - startMonth)
    }

    private fun setupPickers(startYear: Int, startMonth: Int, startDay: Int, endYear: Int, endMonth: Int, endDay: Int) {
        daysArrays = arrayOfNulls(4)
        for (i in 0..3) {
            val days = ArrayList<String>()
            for (j in 0 until i + 28) {
                //28-31天
                days.add(this.days[j])
            }
            daysArrays[i] = days
        }
        // 年、月、日的数据共用同一个列表
        val list = ArrayList<String>()
        // Years run from startYear to the current year, and index 0 is selected, so the first
        // selection is always the start date.
        for (i in startYear..endYear) {
            list.add(i.toString())
        }
        yearPicker?.setDataList(list)
        yearPicker?.setCanScrollLoop(false)
        yearPicker?.setSelected(0)
        year = startYear
        yearPicker?.setOnSelectListener(object : PickerView.OnSelectListener {
            override fun onSelect(picker: View, selected: String) {
                year = Integer.valueOf(selected)
                // Months are refilled and clamped first, so the day range is computed for a valid
                // month.
                populateMonths(startYear, startMonth, startDay, endYear, endMonth, endDay)
                populateDays(startYear, startMonth, startDay, endYear, endMonth, endDay)
            }
        })

        // A range that spans years offers the start year's months through December.
        val lastMonth = if (startYear == endYear) endMonth else 12
        list.clear()
        for (i in startMonth..lastMonth) {
            list.add(months[i - 1])
        }
        monthPicker?.setDataList(list)
        monthPicker?.setCanScrollLoop(false)
        monthPicker?.setSelected(0)
        month = startMonth
        monthPicker?.setOnSelectListener(object : PickerView.OnSelectListener {
            override fun onSelect(picker: View, selected: String) {
                // Turns the label back into a one-based month number by its position in months.
                month = months.indexOf(selected) + 1
                populateDays(startYear, startMonth, startDay, endYear, endMonth, endDay)
            }
        })

        list.clear()
        // When the whole range lies in a single month, days end at endDay. Otherwise they end at
        // the length of the start month; for example, a start of 2023-03-15 gives 15 to 31.
        val lastDay = if (startYear == endYear && startMonth == lastMonth) {
            endDay
        } else {
            calendar.set(startYear, startMonth - 1, startDay)
            calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
        for (i in startDay..lastDay) {
            list.add(decimalFormat.format(i.toLong()))
        }
        dayPicker?.setDataList(list)
        dayPicker?.setCanScrollLoop(false)
        dayPicker?.setSelected(0)
        day = startDay
        dayPicker?.setOnSelectListener(object : PickerView.OnSelectListener {
            override fun onSelect(picker: View, selected: String) {
                // Labels such as "07" parse to 7.
                day = Integer.valueOf(selected)
            }
        })
    }


    private fun setOffsetY(offsetY: Float) {
        this.offsetY = offsetY
    }

    private fun setHorizontalMargin(horizontalMargin: Float) {
        // 不保存：showAt 直接使用传入的水平边距
    }

    private fun setListenerInternal(listener: OnDateSelectedListener) {
        this.listener = listener
    }

    fun setStartDate(year: Int, month: Int, day: Int) {
        this.startYear = year
        this.startMonth = month
        this.startDay = day
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener) {
        setListenerInternal(listener)
    }

    fun showAt(gravity: Int, horizontalMargin: Float, offsetY: Float) {
        setHorizontalMargin(horizontalMargin)
        setOffsetY(offsetY)
        // Positions the dialog window at full width and content height. lp.y is a pixel offset
        // from the gravity edge, and horizontalMargin is a fraction of the container width. This
        // is separate from show, which fills the wheels.
        val window = window
        val lp = window!!.attributes
        lp.gravity = gravity
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.y = this.offsetY.toInt()
        lp.horizontalMargin = horizontalMargin
        window.setBackgroundDrawableResource(R.drawable.bg_corner8_ffffffff)
        window.attributes = lp
    }

    /**
     * Picker setup runs on every show, after super.show(). Today's date is therefore read again
     * each time, and earlier choices on the wheels are reset to the start date.
     */
    override fun show() {
        super.show()
        val calendar = GregorianCalendar.getInstance()
        val endYear = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based, so 1 is added to match the one-based month field.
        val endMonth = calendar[Calendar.MONTH] + 1
        val endDay = calendar[Calendar.DAY_OF_MONTH]
        setupPickers(startYear, startMonth, startDay, endYear, endMonth, endDay)
    }

    interface OnDateSelectedListener {
        fun onDateSelected(selectedDate: String?, dateTimeObject: String?)
    }
}
