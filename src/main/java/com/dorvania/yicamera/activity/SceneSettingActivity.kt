/*
 * Lets the user choose which of their cameras take part in a profile mode and sends that choice to
 * the cloud. onCreate builds deviceList from DeviceManager and seeds each row's isSelected from
 * its saved isShared flag. On a first login it also ticks N20 and N30 devices. The adapter, row
 * taps and the select-all toggle all read and write isSelected on that one list, and tvSelect is
 * kept in step with it. Confirm joins the selected uids and calls CloudApi.updateSceneDevices.
 * Only on success is isSelected copied into isShared and stored in the Room database, after which
 * the screen closes with RESULT_OK.
 */
package com.dorvania.yicamera.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvania.yicamera.R
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.callback.CloudApi
import com.dorvania.yicamera.room.AppDataBase
import com.dorvania.yicamera.view.DividerDecoration
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.h5.H5Activity
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.util.PreferenceManager
import kotlinx.android.synthetic.main.activity_scene_setting.*
import org.json.JSONObject

class SceneSettingActivity : SimpleBarRootActivity(), View.OnClickListener, BaseRecyclerAdapter.ItemClickListener {

    /**
     * Built by initAdapter, it reads deviceList directly, so a position passed to onItemClick
     * indexes that same list.
     */
    private var adapter: BaseRecyclerAdapter? = null
    /**
     * Holds only the filtered devices; isSelected is the unsaved on-screen choice and isShared the
     * last confirmed one.
     */
    private val deviceList = ArrayList<DeviceInfo>()
    private var firstLoginFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_setting)
        title = getString(R.string.profile_mode_management)
        tvLearnMore.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        tvLearnMore.paint.isAntiAlias = true           //抗锯齿
        tvLearnMore.setOnClickListener(this)
        deviceList.clear()
        for (deviceInfo in DeviceManager.getInstance().getAllDevices()) {
            // Only devices with deviceType other than 2, shareStatus 0 and not D201 are listed.
            // Each row's check state starts from its saved isShared flag.
            if (deviceInfo.deviceType != 2 && deviceInfo.shareStatus == 0 &&
                    !deviceInfo.isD201
            ) {
                deviceInfo.isSelected = deviceInfo.isShared
                deviceList.add(deviceInfo)
            }
        }
        // When the flag is true, N20 and N30 devices are ticked on top of the already shared ones;
        // otherwise only the select-all state is derived.
        firstLoginFlag = intent.getBooleanExtra("FIRST_LOGIN_FLAG", false)
        if (firstLoginFlag) {
            selectDefaultDevices()
        } else {
            updateSelectAllState()
        }

        // Selection state is settled before the adapter exists, so the first bind already shows
        // the right icons.
        initAdapter()
        recyclerView.addItemDecoration(DividerDecoration(resources.getColor(R.color.line_color)))
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter?.setOnItemClickListener(this)
        recyclerView.adapter = adapter
        tvConfirm.setOnClickListener(this)
        tvSelect.setOnClickListener(this)
    }

    /**
     * Marks N20 and N30 devices as selected without clearing anything else. For example, [N20
     * unshared, N30 shared, other unshared] becomes N20 on, N30 on and other off, so tvSelect ends
     * up not selected.
     */
    private fun selectDefaultDevices() {
        val filterDeviceList: ArrayList<DeviceInfo> = ArrayList()
        deviceList.forEach {
            if (it.isN20 || it.isN30) {
                filterDeviceList.add(it)
            }
        }
        filterDeviceList.forEach {
            it.isSelected = true
        }
        updateSelectAllState()
    }

    /**
     * tvSelect is selected only if every row is selected; an empty list leaves allSelected at
     * true.
     */
    private fun updateSelectAllState() {
        var allSelected = true
        deviceList.forEach {
            if (!it.isSelected) {
                allSelected = false
            }
        }
        tvSelect.isSelected = allSelected
    }

    private fun initAdapter() {
        adapter = object : BaseRecyclerAdapter(R.layout.item_select_device) {

            // The row icon shows isSelected, and the thumbnail resource id comes from the device's
            // "thumbnail" config value.
            override fun bindItem(holder: BaseRecyclerAdapter.SparseViewHolder?, position: Int) {
                val deviceInfo = deviceList[position]
                holder?.getTextView(R.id.tvName)?.text = deviceInfo.nickName
                holder?.getImageView(R.id.ivSelect)
                    ?.setImageResource(if (deviceInfo.isSelected) R.drawable.alarm_select else R.drawable.alarm_unselect)
                holder?.getImageView(R.id.ivDevice)
                    ?.setImageResource(
                        deviceInfo
                            .getDeviceConfigValue("thumbnail")
                    )
            }

            override fun getItemCount(): Int = deviceList.size
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvSelect -> {
                val map = HashMap<String, String>().apply {
                    put("action", "discover_home_away_mdoe_setting_select_all_click")
                }
                StatisticHelper.reportEventWithContext(
                    this@SceneSettingActivity,
                    "discover_home_away_mdoe_setting_click",
                    map
                )
                // If some but not all rows are selected, tvSelect is false, so one tap selects
                // every row; a second tap clears them all.
                setAllSelected(!tvSelect.isSelected)
            }
            R.id.tvLearnMore -> {
                val intent = Intent(this, H5Activity::class.java)
                intent.putExtra(
                    "path",
                    "http://app.camera-vendor.example/homeAwayFaq/index.html"
                )
                startActivity(intent)
            }
            R.id.tvConfirm -> {
                val map = HashMap<String, String>().apply {
                    put("action", "discover_home_away_mdoe_setting_confirm_click")
                }
                StatisticHelper.reportEventWithContext(
                    this@SceneSettingActivity,
                    "discover_home_away_mdoe_setting_click",
                    map
                )
                submitSettings()
            }
        }
    }

    /**
     * Sends the selected uids as one comma-joined string. For example, A and B selected gives
     * "A,B" after the trailing comma is removed, and nothing selected sends an empty string.
     */
    private fun submitSettings() {
        showLoading()
        val sb = StringBuilder()
        for (info in deviceList) {
            if (info.isSelected) {
                sb.append(info.uid)
                sb.append(",")
            }
        }
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.length - 1)
        }
        // doOnNext saves state before the observer's onNext, so the database is updated before
        // finish(); AutoDispose ends the subscription with the activity's lifecycle.
        CloudApi.updateSceneDevices(sb.toString()).doOnNext { json ->
            saveDeviceStates(this, json)
        }.`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
            .subscribe(object : BaseObserver<JSONObject>() {
                override fun onNext(json: JSONObject) {
                    dismissLoading()
                    // A caller that passed extra 2028 gets the achieved toast and has
                    // SCENE_SETTING_TIP stored as true; every other caller gets the mode-change
                    // toast.
                    if (intent.getIntExtra("extra", 0) == 2028) {
                        getHelper().showToast(R.string.system_achieved)
                        PreferenceManager.getInstance().putBoolean(
                            "SCENE_SETTING_TIP",
                            true
                        )
                    } else {
                        getHelper().showToast(R.string.system_change_mode_setting)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // On failure, isShared and the database are left untouched and the screen stays
                // open, so the user's choices survive only in memory and can be resubmitted.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    dismissLoading()
                    getHelper().showToast(R.string.network_failed_request)
                }
            })
    }

    /**
     * Copies each device's isSelected into isShared and writes the whole filtered list to the
     * database in one call.
     */
    private fun saveDeviceStates(context: Context, json: JSONObject) {
        for (deviceInfo in deviceList) {
            deviceInfo.isShared = deviceInfo.isSelected
        }
        val db = AppDataBase.getDatabase(context)
        db.updateDeviceList(deviceList)
    }

    /**
     * Sets every row and tvSelect directly instead of recomputing, then rebinds all rows.
     */
    private fun setAllSelected(select: Boolean) {
        deviceList.forEach { it.isSelected = select }
        tvSelect.isSelected = select
        adapter?.notifyDataSetChanged()
    }

    /**
     * Flips one row, recomputes select-all from the full list and rebinds only the changed row.
     */
    override fun onItemClick(view: View, position: Int) {
        deviceList[position].isSelected = !deviceList[position].isSelected
        updateSelectAllState()
        adapter?.notifyItemChanged(position)
    }
}
