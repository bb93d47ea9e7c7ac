/*
 * Shows a device's state messages in a list grouped under date header rows, loading newer messages
 * on pull-down and older ones on pull-up. Each successful MessageManager request merges results
 * into items, which the code keeps newest first: newer results are prepended and older ones
 * appended. buildDisplayList then rebuilds displayList from items, inserting a header MessageInfo
 * with headerDate set wherever the calendar day changes. The adapter reads only displayList and
 * tells header rows from message rows by whether headerDate is empty. initView needs the layout
 * from onCreate and wires both refresh listeners before starting a header refresh.
 */
package com.dorvania.yicamera.activity.message

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.PlayerActivity
import com.dorvania.yicamera.alert.api.Callback2
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.bean.MessageInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.db.MessageManager
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.adapter.BaseAdapter2.CommonViewHolder
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.view.AlertPullToRefresh
import java.util.Calendar
import java.util.LinkedList

/**
 * Class：设备状态消息
 */
class DeviceStateMessageActivity : SimpleBarRootActivity() {

    private lateinit var recyclerRefresh: AlertPullToRefresh
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseAdapter2

    /**
     * Header rows use view type 0 and message rows use type 1; onCreateViewHolder and
     * onBindViewData both branch on this value.
     */
    private var dateViewType = 0
    private val messageViewType = 1
    /**
     * Raw messages, newest first. loadOlderMessages relies on this order, because it takes the
     * last element as the oldest time already loaded.
     */
    private val items = mutableListOf<MessageInfo>()

    /**
     * 按日期插入时间分隔条后的展示列表
     */
    private val displayList = LinkedList<MessageInfo>()

    /**
     * 刷新获取最新消息
     */
    private fun loadNewerMessages() {
        // Times here are in seconds, matching the division of currentTimeMillis by 1000 on the
        // next line.
        val latestTime = MessageManager.instance.getLatestMessageTime()
        val todayZeroTime = System.currentTimeMillis() / 1000
        // Adding one second skips the newest stored message so it is not fetched again. With
        // nothing stored, the window reaches back 92 days: 92*24*60*60 = 7,948,800 seconds before
        // now.
        val startTime = if (latestTime > 0) {
            latestTime + 1
        } else {
            todayZeroTime - 92 * 24 * 60 * 60
        }
        MessageManager.instance.requestMessages(startTime, todayZeroTime, 1, 20, true,
            object : Callback2<List<MessageInfo>>() {
                override fun onFailure(code: Int, bundle: Bundle?) {
                    recyclerRefresh.onHeaderRefreshComplete()
                }

                override fun onSuccess(what: Int, result: List<MessageInfo>) {
                    // Inserting at index 0 puts the newer results in front, keeping items newest
                    // first.
                    items.addAll(0, result)
                    if (items.size == 0) {
                        // If the request returns nothing and items is still empty, the list is
                        // filled from MessageManager.queryMessages(0, 20) instead.
                        items.addAll(MessageManager.instance.queryMessages(0, 20))
                    }
                    buildDisplayList()
                    adapter.notifyDataSetChanged()
                    recyclerRefresh.onHeaderRefreshComplete()
                    // Messages are marked read only after a successful refresh, not on failure.
                    MessageManager.instance.markAllRead()
                }
            })
    }

    private fun loadOlderMessages() {
        // With no messages there is no oldest time to page back from, so the footer spinner is
        // simply stopped.
        if (items.isEmpty()) {
            recyclerRefresh.onFooterRefreshComplete()
            return
        }
        // Ending one second before the oldest loaded message keeps it from being returned twice.
        // The start lies 92 days earlier, so if the oldest time is T the window is T-7,948,801 to
        // T-1.
        val endTime = items.last().time - 1
        val startTime = endTime - 92 * 24 * 60 * 60
        MessageManager.instance.requestMessages(
            startTime, endTime, 1, 20, false,
            object : Callback2<List<MessageInfo>>() {
                override fun onFailure(code: Int, bundle: Bundle?) {
                    recyclerRefresh.onFooterRefreshComplete()
                }

                override fun onSuccess(what: Int, result: List<MessageInfo>) {
                    // Older results go at the end, after the messages already shown.
                    items.addAll(result)
                    buildDisplayList()
                    adapter.notifyDataSetChanged()
                    recyclerRefresh.onFooterRefreshComplete()
                }
            })
    }

    /**
     * 构建DisplayList，进行内容输出。
     */
    private fun buildDisplayList() {
        // Clearing first means an empty items list leaves an empty display list and the adapter
        // shows no rows.
        displayList.clear()
        if (items.isEmpty()) {
            return
        }

        /**
         * 第1步，确定第1个"时间分隔条"
         */
        val firstMessage = items.first()
        var titleItem = MessageInfo()
        val calendar = Calendar.getInstance()
        // Days are compared as integers of the form year*10000 + month*100 + day. For example,
        // month 3, day 7 of year Y gives Y*10000 + 307. Only equality between these values is
        // meaningful.
        val today = calendar.get(Calendar.YEAR) * 10000 +
                (calendar.get(Calendar.MONTH) + 1) * 100 +
                calendar.get(Calendar.DAY_OF_MONTH)
        // Yesterday comes from Calendar.add, so month and year rollovers are handled; subtracting
        // 1 from the integer would fail on the first of a month.
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        val yesterday = calendar.get(Calendar.YEAR) * 10000 +
                (calendar.get(Calendar.MONTH) + 1) * 100 +
                calendar.get(Calendar.DAY_OF_MONTH)
        // Message times are in seconds and Calendar needs milliseconds. The calendar stays on this
        // message, so the month and day formatted below belong to it.
        calendar.timeInMillis = firstMessage.time * 1000
        var oDate = calendar.get(Calendar.YEAR) * 10000 +
                (calendar.get(Calendar.MONTH) + 1) * 100 +
                calendar.get(Calendar.DAY_OF_MONTH)
        // A difference of 0 is shown as today and the previous calendar day as yesterday. Anything
        // else is formatted from the month and day.
        val delta = today - oDate
        if (delta == 0) {
            titleItem.headerDate = getString(R.string.album_today)
        } else if (oDate == yesterday) {
            titleItem.headerDate = getString(R.string.album_yesterday)
        } else {
            // The system_date template is filled with the month and the day, both passed as
            // strings.
            titleItem.headerDate = String.format(
                getString(R.string.system_date),
                (calendar.get(Calendar.MONTH) + 1).toString(),
                calendar.get(Calendar.DAY_OF_MONTH).toString()
            )
        }
        //“时间分隔条”已确定，先行添加到displayList上
        displayList.add(titleItem)
        //添加首条消息
        displayList.add(firstMessage)


        /**
         * 第2步，根据时间分隔条，确定第n个"时间分隔条"
         */
        for (i in 1..items.size - 1) {
            val msg = items[i]
            calendar.timeInMillis = msg.time * 1000
            val nDate = calendar.get(Calendar.YEAR) * 10000 +
                    (calendar.get(Calendar.MONTH) + 1) * 100 +
                    calendar.get(Calendar.DAY_OF_MONTH)

            if (oDate == nDate) {
                //备注：当oDate == nDate，代表在组内，所以只需要把消息体添加到List即可。
                //需要保持 oDate != nDate ，先确定好当前所在组的时间分隔条，以便和新消息分隔开
                //每次循环都标记oDate == "当前在组的时间" ，
                //那么在下次循环中，就可以方便确定新的分隔组的"时间"，
                //如果下次循环oDate == nDate，说明新消息还在当前分隔组中，继续添加到上面，
                //如果oDate != nDate，就代表需要增加新的时间分隔条。
                displayList.add(msg)

            } else {
                //备注：新组的获取方式类似，执行到这里表示 oDate != nDate
                //此时需要把新的分隔标题添加到List上，分隔标题确定好之后，
                //说明又可以重复使用前面的代码逻辑，等待后续有新的分组。
                //如此循环往复，即可填充完整个List。

                //确定好时间分隔条后，添加分隔条
                titleItem = MessageInfo()
                // Labels each new group the same way as the first header: today, yesterday, or
                // month and day.
                val delta = today - nDate
                if (delta == 0) {
                    titleItem.headerDate = getString(R.string.album_today)
                } else if (nDate == yesterday) {
                    titleItem.headerDate = getString(R.string.album_yesterday)
                } else {
                    titleItem.headerDate = String.format(
                        getString(R.string.system_date),
                        (calendar.get(Calendar.MONTH) + 1).toString(),
                        calendar.get(Calendar.DAY_OF_MONTH).toString()
                    )
                }
                displayList.add(titleItem)

                //分隔条添加完成后，在添加第1条消息体
                displayList.add(msg)
                //oDate需要，标记到nDate上，作为下次循环的上个缓存。
                oDate = nDate
            }
        }
    }

    /**
     * Must run after setContentView, since findView looks the views up in the inflated layout.
     */
    private fun initView() {
        recyclerRefresh = findView(R.id.recyclerRefresh)
        recyclerView = findView(R.id.recyclerView)
        // Pull-up pages into older messages and pull-down fetches newer ones.
        recyclerRefresh.setOnFooterRefreshListener { loadOlderMessages() }
        recyclerRefresh.setOnHeaderRefreshListener { loadNewerMessages() }
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        // Message rows use the base adapter's item_device_state layout; only header rows are
        // inflated separately in onCreateViewHolder.
        adapter = object : BaseAdapter2(R.layout.item_device_state) {
            override fun getItemCount(): Int = displayList.size

            override fun getItemViewType(position: Int): Int {
                val messageInfo = displayList.get(position)
                // A MessageInfo counts as a header only when headerDate is non-empty, so real
                // messages must leave headerDate empty or they are drawn as date bars.
                return if (!TextUtils.isEmpty(messageInfo.headerDate)) {
                    dateViewType
                } else {
                    messageViewType
                }
            }

            override fun onBindViewData(holder: CommonViewHolder, position: Int) {
                val messageInfo = displayList[position]
                if (getItemViewType(position) == dateViewType) {
                    holder.getTextView(R.id.tvDate).text = messageInfo.headerDate
                } else {
                    // The device's nickname from DeviceManager is preferred, and the name stored
                    // on the message is used only when no device matches the uid.
                    val data: DeviceInfo? =
                        DeviceManager.getInstance().getDeviceByUid(messageInfo.uid)
                    val deviceName: String? = if (data == null) {
                        messageInfo.deviceName
                    } else {
                        data.nickName
                    }
                    // subType picks the text template. Each listed branch also sets the visibility
                    // of tvSetting, because holders are reused and would otherwise keep the last
                    // row's state.
                    val spannableStringBuilder = when (messageInfo.subType) {
                        4 -> {
                            String.format(
                                    getString(R.string.notification_W10_temperatureLow),
                                deviceName
                            ).apply {
                                holder.getTextView(R.id.tvSetting).visibility = View.GONE
                            }
                        }
                        3 -> {
                            String.format(
                                getString(R.string.notification_W10_temperatureHigh),
                                deviceName
                            ).apply {
                                holder.getTextView(R.id.tvSetting).visibility = View.GONE
                            }
                        }
                        5 -> {
                            String.format(
                                getString(R.string.notification_w10_wastingPowerHigh01),
                                deviceName
                            ).apply {
                                holder.getTextView(R.id.tvSetting).visibility = View.GONE
                            }
                        }
                        // This template needs at least three extra values, read by index from
                        // getExtraValues().
                        1 -> {
                            String.format(
                                getString(R.string.notification_w10_wastingPowerHint02),
                                deviceName,
                                messageInfo.getExtraValues()[0],
                                messageInfo.getExtraValues()[1],
                                messageInfo.getExtraValues()[2]
                            )
                                .apply {
                                    holder.getTextView(R.id.tvSetting).visibility = View.VISIBLE
                                }
                        }
                        0 -> {
                            String.format(getString(R.string.notification_offline), deviceName)
                                .apply {
                                    holder.getTextView(R.id.tvSetting).visibility = View.GONE
                                }
                        }
                        2 -> {
                            String.format(
                                getString(R.string.notification_networkSpeed_low),
                                deviceName
                            ).apply {
                                holder.getTextView(R.id.tvSetting).visibility = View.GONE
                            }
                        }
                        // Subtypes 6 and 7 share one message: the device name joined to the
                        // battery text.
                        6,
                        7 -> {
                            "$deviceName：${getString(R.string.notification_battery_power)}"
                                .apply {
                                    holder.getTextView(R.id.tvSetting).visibility = View.GONE
                                }
                        }
                        else -> {""}
                    }
                    holder.getTextView(R.id.tvMessage).text =
                        spannableStringBuilder.toString()
                }
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                // Only the header type gets the date title layout; every other type falls through
                // to the base adapter.
                if (viewType == dateViewType) {
                    return CommonViewHolder(
                        LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_device_general_date_title, parent, false)
                    )
                }
                return super.onCreateViewHolder(parent, viewType)
            }
        }
        recyclerView.setAdapter(adapter)
        // 进行下拉刷新和上拉刷新初始化部分
        recyclerRefresh.setIsHeaderLoad(true)
        recyclerRefresh.setIsFooterLoad(true)
        recyclerRefresh.setPermitToRefreshNoChildView(true)
        recyclerRefresh.setmHeaderTextId(R.string.alert_hint_refreshRelease)
        recyclerRefresh.setmFooterTextId(R.string.alert_hint_refreshRelease)
        recyclerRefresh.headerRefreshing()
        // Only subType 1 rows react to a click, opening PlayerActivity with the message's uid as
        // the "uid" extra.
        adapter.setItemClickListener { view, position ->
            val messageInfo = displayList.get(position)
            when (messageInfo.subType) {
                1 -> {
                    startActivity(Intent(baseContext, PlayerActivity::class.java).apply {
                        putExtra("uid", messageInfo.uid)
                    })
                }
            }
        }
    }

    /**
     * The layout must be set before initView, because initView looks up the refresh and list views
     * with findView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_message)
        setTitle(R.string.system_deviceRemind)
        initView()
    }


}
