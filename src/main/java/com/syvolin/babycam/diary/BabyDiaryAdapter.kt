/*
 * Shows a list of BabyDiary rows under sticky date headers. setData swaps the list and refreshes
 * the view. getView inflates one of four layouts by row type: content rows get a time, text,
 * source label and thumbnail, and placeholder rows only hook their buttons to the shared click
 * listener. Rows with the same headId share one header, which shows either a today label or a
 * formatted date.
 */
package com.syvolin.babycam.diary

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.syvolin.babycam.R
import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.log.AntsLog
import com.syvolin.babycam.util.DateUtil
import com.syvolin.base.util.ImageLoader
import com.syvolin.base.view.StickyHeaderAdapter
import java.util.TimeZone
import android.content.Context

class BabyDiaryAdapter constructor(private val mOnClickListener: View.OnClickListener) : BaseAdapter(), StickyHeaderAdapter {
    private var infos: List<BabyDiary>? = null
    var timeZone: TimeZone = TimeZone.getDefault()
    /**
     * With no list set, the adapter reports zero rows.
     */
    override fun getCount(): Int {
        return infos?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return infos?.get(position)
    }

    /**
     * Ids are positions, so they change when setData reorders the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The diary type doubles as the view type, so a recycled view is only handed back for rows
     * that use the same layout.
     */
    override fun getItemViewType(position: Int): Int {
        return infos?.get(position)?.type ?: 0
    }

    override fun getViewTypeCount(): Int {
        return 4
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // Assumes setData gave a non-null list, which holds whenever getCount reports rows.
        val info = infos!![position]
        val type = getItemViewType(position)
        if (type == BabyDiary.BABY_DIARY_CONTENT) { // 日记内容
            if (view == null) {
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_baby_diary_content, parent, false)
            }
            // The time is formatted in the timeZone field, which defaults to the device zone and
            // can be changed before rendering.
            view?.findViewById<TextView>(R.id.tvTime)?.let {
                it.text = DateUtil.formatToHourMinute(info.createTime, timeZone)
            }
            view?.findViewById<TextView>(R.id.tvDesc)?.let {
                it.text = info.description
            }
            view?.findViewById<TextView>(R.id.tvType)?.let {
                it.text = getSoureTypeString(parent.context, info.sourceType)
            }
            // The row's diary is stored in ivSet's tag, so the shared listener can tell which
            // entry was clicked.
            view?.findViewById<View>(R.id.ivSet)?.let {
                it.tag = info
            }
            view?.findViewById<View>(R.id.ivSet)?.let {
                it.setOnClickListener(mOnClickListener)
            }
            //加载图片
            val thumbnailLocalPath = info.getThumbnailLocalPath( parent.context)
            // The image is loaded from imageUrl with the row's nonce, and the cached thumbnail
            // path is passed along with it.
            ImageLoader().loadImage(parent.context.applicationContext, info.imageUrl, info.nonce, thumbnailLocalPath, view?.findViewById<ImageView>(R.id.ivBaby),null)
        }
        else if (type == BabyDiary.BABY_DIARY_EMPTY) {    // 日记空
            if (view == null) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_diary_empty, parent, false)
            }
        }
        else if (type == BabyDiary.BABY_DIARY_NO_SERVICE) {   // 未购买服务
            if (view == null) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_diary_no_service, parent, false)
            }
            view?.findViewById<View>(R.id.tvLearn)?.let {
                (it as TextView).paint.flags = Paint.UNDERLINE_TEXT_FLAG// 下划线
            }
            // tvLearn and tvBuyBaby share one listener, which must tell them apart by view.
            view?.findViewById<View>(R.id.tvLearn)?.let {
                it.setOnClickListener(mOnClickListener)
            }
            view?.findViewById<View>(R.id.tvBuyBaby)?.let {
                it.setOnClickListener(mOnClickListener)
            }

        }
        else {  // 过期
            if (view == null) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_diary_expired, parent, false)
            }
            view?.findViewById<View>(R.id.tvRenew)?.let {
                it.setOnClickListener(mOnClickListener)
            }
        }

        // Each branch inflates a layout when no view was recycled, so view is set by this point.
        return view!!
    }

    fun setData(infos: List<BabyDiary>?) {
        this.infos = infos
        notifyDataSetChanged()
    }

    /**
     * Rows with equal headId share a header; with no list the id is 0.
     */
    override fun getHeaderId(position: Int): Long {
        return infos?.get(position)?.headId ?: return 0
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.layout_baby_diary_head, parent, false)
        }
        val info = infos!![position]
        val time = info.headId
        AntsLog.d("BabyDiaryActivity", "---------- time = $time")
        // Only an exact match between headId and this value shows the today label; any other
        // headId is printed as a year-month-day date.
        val today = CalendarDay.today().date.time
        AntsLog.d("BabyDiaryActivity", "---------- today = $today")
        if (time == today) {
            convertView?.findViewById<TextView>(R.id.tvDiaryTime)?.let {
                it.text = parent.context.getString(R.string.baby_report_date1)
            }
        }
        else {
            convertView?.findViewById<TextView>(R.id.tvDiaryTime)?.let {
                it.text = DateUtil.formatToYearMonthDay(time)
            }
        }
        // Tags the header with the diary at this position.
        convertView?.tag = info
        return convertView!!
    }

    /**
     * 获取日记来源类型文字
     */
    private fun getSoureTypeString(context: Context, type: Int): String {
        // Only source type 10 has a label; every other value shows an empty string.
        return when (type) {
            10 -> context.getString(R.string.baby_diary_capture1)
            else -> ""
        }
    }
}
