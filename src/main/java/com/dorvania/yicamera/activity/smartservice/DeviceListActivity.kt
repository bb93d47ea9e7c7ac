/*
 * Lists the user's own devices (those with shareStatus 0) and, when one is tapped, opens the
 * screen chosen by the service type in the launch intent. The adapter reads the activity's devices
 * field on every call, so onCreate must assign the list before the adapter is attached. Each row
 * shows the offline state, name, upper-cased model, whether the device is low power, and a
 * per-model icon. Tapping a device that is not low power only shows a message; any other tap
 * starts the screen for the service type and passes the device uid.
 */
package com.dorvania.yicamera.activity.smartservice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.PlayerActivity
import com.dorvania.yicamera.activity.camera.setting.OnvifSettingActivity
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.syvolin.base.ui.SimpleBarRootActivity
import kotlinx.android.synthetic.main.activity_echo_show.*
import java.util.Locale

class DeviceListActivity : SimpleBarRootActivity(), BaseRecyclerAdapter.ItemClickListener {

    /**
     * Read once from the intent and used only by onItemClick; values outside 0 to 4 make a tap do
     * nothing.
     */
    private var serviceType = 0
    /**
     * Starts empty, so the adapter reports zero rows until onCreate fills it. Adapter positions
     * and onItemClick positions both index this list, so replacing it also needs the adapter to be
     * refreshed.
     */
    private var devices = listOf<DeviceInfo>()

    /**
     * Built when the activity is constructed, before onCreate runs; it reads the devices field
     * when called rather than holding a copy, so it sees the filtered list assigned later.
     */
    private val adapter =
        object : BaseRecyclerAdapter(R.layout.layout_smart_service_device_item) {
            override fun getItemCount(): Int = devices.size

            override fun bindItem(holder: BaseRecyclerAdapter.SparseViewHolder?, position: Int) {
                val device = devices[position]
                // The selected state is set when the device is offline, so the status drawable's
                // selected look marks an offline camera.
                holder?.itemView?.findViewById<ImageView>(R.id.iv_device_status)
                    ?.setSelected(device.isOnline.not())
                holder?.itemView?.findViewById<TextView>(R.id.tv_device_title)?.setText(
                    device.nickName
                )
                // Only the shown text is upper-cased; the icon choice below still matches the raw
                // model string exactly and case-sensitively.
                holder?.itemView?.findViewById<TextView>(R.id.tv_device_mode)
                    ?.setText(device.deviceModel.uppercase(Locale.getDefault()))

                // The same flag that gates taps in onItemClick chooses this text, so the row text
                // and the tap outcome always agree.
                holder?.itemView?.findViewById<TextView>(R.id.tv_smart_service_desc)?.setText(
                    if (device.isLowPower) R.string.smart_service_device_support else R.string.smart_service_device_not_support
                )
                // Models not listed here get no icon image.
                when (device.deviceModel) {
                    "yunyi.camera.v1" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g1)
                    "yunyi.camera.htwo1"-> 
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g2)
                    "h19" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g3)
                    "h20" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g5)
                    "yunyi.camera.y20"->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g6)
                    "y10" -> 
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g7)
                    "h30" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g8)
                    "y19" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_g9)
                    "y25" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_y25)
                    "y30" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_y30)
                    "y31" ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageResource(R.drawable.choose_camera_type_y31)
                    else ->
                        holder?.itemView?.findViewById<ImageView>(R.id.iv_device_icon)?.setImageDrawable(null)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_echo_show)
        setTitle(R.string.activity_title_echo_show)

        serviceType = intent.getIntExtra("INTENT_SMART_SERVICE_TYPE", 0)
        // The extra holds a string resource id and replaces the title set just above; when it is
        // absent, the default keeps the same title.
        setTitle(intent.getIntExtra("INTENT_SMART_SERVICE_TITLE", R.string.activity_title_echo_show))

        // Only devices with shareStatus 0 are kept. The list is read once here and is not reloaded
        // while the activity stays open.
        devices = DeviceManager.getInstance().getAllDevices().filter { it.shareStatus == 0 }
        rvSmartService.layoutManager = LinearLayoutManager(this)

        // The listener is set before the adapter is attached, so the first rows that are bound can
        // already report taps.
        adapter.setOnItemClickListener(this)
        rvSmartService.adapter = adapter
    }

    override fun onItemClick(view: View, position: Int) {
        // position comes from the adapter, whose item count is devices.size, so it stays within
        // this list.
        val device = devices[position]

        if (!device.isLowPower) {
            getHelper().showMessage(getString(R.string.smart_service_device_not_support))
            return
        }

        // Types 0 and 3 open device settings screens. Type 1 opens the player with a bottom tab
        // index. Types 2 and 4 open the web intro page with different paths but the same title.
        when (serviceType) {
            0 -> {
                val intent = Intent(this, SmartAlertSettingActivity::class.java)
                intent.putExtra("uid", device.uid)
                this.startActivity(intent)
            }
            1 -> {
                val intent = Intent(this, PlayerActivity::class.java)
                intent.putExtra("uid", device.uid)
                intent.putExtra("bottom_tab_show_index", 5)
                this.startActivity(intent)
            }
            2 -> {
                val intent = Intent(this, SmartServiceIntroAndPurcharse::class.java)
                intent.putExtra("path", "https://smartservice.example/app/#/echoShow")
                intent.putExtra("uid", device.uid)
                intent.putExtra("INTENT_KEY_WEBLOAD_TITLE", getString(R.string.echo_show))
                this.startActivity(intent)
            }
            3 -> {
                val intent = Intent(this, OnvifSettingActivity::class.java)
                intent.putExtra("uid", device.uid)
                this.startActivity(intent)
            }
            4-> {
                val intent = Intent(this, SmartServiceIntroAndPurcharse::class.java)
                intent.putExtra("path", "http://203.0.113.10:8087/#/serviceIntro")
                intent.putExtra("uid", device.uid)
                intent.putExtra("INTENT_KEY_WEBLOAD_TITLE", getString(R.string.echo_show))
                this.startActivity(intent)
            }

        }

    }
}
