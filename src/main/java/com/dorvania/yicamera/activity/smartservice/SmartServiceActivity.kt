/*
 * Landing page for smart service: a collapsing header, one of two panels depending on purchase
 * status, and a fixed list of five feature items. onCreate fills items before attaching the
 * adapter, which reads the list directly. onWindowFocusChanged measures scrollHeight, and the app
 * bar listener only fades the nickname colour and vBlock once that is positive. Tapping the item
 * of type 4 opens a web page; the other items open DeviceListActivity, and the buy button hands
 * off to ServiceManager.
 */
package com.dorvania.yicamera.activity.smartservice

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.bean.ProbeResult
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.ui.BaseActivity
import com.syvolin.log.AntsLog
import kotlinx.android.synthetic.main.activity_smart_service.*

class SmartServiceActivity : BaseActivity(), BaseAdapter2.OnLoadMoreListener, View.OnClickListener {

    // Pixels the header can collapse; it is 0 until the window gains focus, which disables the
    // fade.
    private var scrollHeight: Int = 0

    private val items: ArrayList<ProbeResult> = ArrayList()

    // Binds the ProbeResult fields: code is a drawable, subType a title string resource, and desc
    // ready text.
    private val adapter: BaseAdapter2 = object : BaseAdapter2(R.layout.layout_smart_service_item) {
        override fun onBindViewData(holder: BaseAdapter2.CommonViewHolder?, index: Int) {
            val itemData: View? = holder?.itemView
            itemData?.findViewById<ImageView>(R.id.iv_smart_service)?.setImageResource(items[index].code)
            itemData?.findViewById<TextView>(R.id.tv_smart_service_title)?.text = getString(items[index].subType)
            itemData?.findViewById<TextView>(R.id.tv_smart_service_desc)?.text = items[index].desc
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_service)
        loadItems()
        collapsing_toolbar_layout.title = " "
        ivNavigation.setOnClickListener {
            onBackPressed()
        }
        setSupportActionBar(toolbar)
        if (UserManager.getInstance().getUserInfo().hasSmartService()) {
            ll_already_buy_smart.visibility = View.VISIBLE
            ll_no_buy_smart.visibility = View.GONE
        }else{
            ll_already_buy_smart.visibility = View.GONE
            ll_no_buy_smart.visibility = View.VISIBLE
        }
        app_bar_layout.addOnOffsetChangedListener { appViewLayout, verticalOffset ->
            if (scrollHeight > 0 && (-verticalOffset %2 ==0 || scrollHeight + verticalOffset<=0)){
                val alpha: Float = calculateAlpha(verticalOffset)
                nick_name.setTextColor(blendTextColor(alpha))
                vBlock.alpha = alpha
            }

        }
        iv_buy_service.setOnClickListener(this)
        rvSmartService.layoutManager = LinearLayoutManager(this)
        adapter.setItemClickListener(this)
        rvSmartService.adapter = adapter

    }

    // f is the fraction still expanded. With scrollHeight 400 and offset -100, f is 0.75 and alpha
    // 0.25. At offset -380, f is 0.05, below 0.1, so it becomes 0 and alpha snaps to 1.
    private fun calculateAlpha(verticalOffset: Int) : Float {
        var f:Float = (verticalOffset +scrollHeight) / scrollHeight.toFloat()
        if (f<0.1f){
            f=0f
        }
        return 1 - f
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun blendTextColor(f: Float): Int {
        val startRed = Color.red(0xFFFFFF)
        val startBlue = Color.blue(0xFFFFFF)
        val startGreen = Color.green(0xFFFFFF)
        val endRed = Color.red(0x242424)
        val endBlue = Color.blue(0x242424)
        return Color.rgb((startRed - (startRed - endRed) * f).toInt(), (startGreen - (startGreen - Color.green(0x242424)) * f).toInt(), (startBlue - (startBlue - endBlue) * f).toInt())
    }

    // The insertion order sets the list positions that onItemClick indexes.
    private fun loadItems() {
        items.add(ProbeResult(0, R.string.smart_service_item_alarm_setting, R.drawable.ic_smart_service_alarm_setting,getString(R.string.smart_service_item_desc_alarm_setting)))
        items.add(ProbeResult(1, R.string.smart_service_item_timelapes, R.drawable.ic_smart_service_timelapse,getString(R.string.smart_service_item_desc_timelapes)))
        items.add(ProbeResult(2, R.string.smart_service_item_echo_show, R.drawable.ic_smart_service_echo_show,getString(R.string.smart_service_item_desc_echo_show)))
        items.add(ProbeResult(3, R.string.smart_service_item_onvif, R.drawable.ic_smart_service_onvif,getString(R.string.smart_service_item_desc_onvif)))
        items.add(ProbeResult(4, R.string.smart_service_item_video_faster, R.drawable.ic_smart_service_video_faster,getString(R.string.smart_service_item_desc_video_faster)))
    }


    override fun onItemClick(view: View, position: Int) {
        if (items[position].type == 4) {
            startActivity(Intent(this, H5Activity::class.java).apply {
                putExtra("path", "http://203.0.113.10:8087/#/serviceIntro")
                putExtra("INTENT_KEY_WEBLOAD_TITLE", getString(items[position].subType))
            })
        } else {
            startActivity(Intent(this, DeviceListActivity::class.java).apply {
                putExtra("INTENT_SMART_SERVICE_TYPE", items[position].type)
                // Passes the string resource id; the web branch passes resolved text instead.
                putExtra("INTENT_SMART_SERVICE_TITLE", items[position].subType)
            })

        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            com.dorvania.yicamera.yilife.R.id.iv_buy_service -> {
                ServiceManager.getInstance().buyService(this)

            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Measured here because the views have sizes by now: header height minus toolbar
            // height minus the 20dp margin. It is recomputed on every focus gain.
            scrollHeight = ll_smart_service_head.height - toolbar.height - resources.getDimensionPixelSize(R.dimen.layout_margin_20dp)
            AntsLog.d("SmartServiceActivity", "scrollHeight$scrollHeight")
        }
    }
}
