/*
 * Loads the uids bound to this baby from BabyInfoManager, then splits the account's baby-capable
 * cameras into three lists held by three adapters that share one row layout and holder.
 * bindDeviceToBabyId and unBindDeviceToBabyId end by calling loadDevices again, so each change is
 * shown as the service reports it, not patched locally. onCreate sets the content view and
 * adapters before loadDevices, because its result writes straight into them.
 */
package com.syvolin.babycam.mybaby

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvolin.babycam.BabyInfo
import com.syvolin.babycam.BabyInfoManager
import com.syvolin.babycam.BabyModuleManager
import com.syvolin.babycam.IAntsCameraManager
import com.syvolin.babycam.R
import com.syvolin.babycam.SimpleRecyclerAdapter
import com.syvolin.base.bean.DeviceFeature
import com.syvolin.base.bean.DeviceInfo2
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.ui.BaseActivity
import com.uber.autodispose.AutoDispose
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

/**
 * The cameras of one baby (extra "baby_id"): the baby cameras bound to this baby, which the user
 * may unbind; the free baby cameras of the account, which the user may bind to this baby; and the
 * ones bound to another baby, listed only. Each change goes to the baby service and the lists are
 * rebuilt from its answer.
 */
class BabyDeviceManageActivity : BaseActivity() {
    lateinit var babyInfoManager: BabyInfoManager
    lateinit var deviceManager: DeviceManager
    lateinit var antsManager: IAntsCameraManager
    /**
     * Stays BABYID_NOTSET when the intent has no "baby_id" extra; the list split compares baby ids
     * against this value.
     */
    var babyId: Long = BabyInfo.BABYID_NOTSET

    private lateinit var bindedAdapter: BindedDevicesAdapter
    private lateinit var availableAdapter: AvailableDevicesAdapter
    private lateinit var otherAdapter: OtherDevicesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_baby_device_manage)
        // inject(this) runs before loadDevices, which reads babyInfoManager and deviceManager.
        BabyModuleManager.babyCamComponent.inject(this)
        babyId = intent.getLongExtra("baby_id", BabyInfo.BABYID_NOTSET)
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        // Adapters start empty and get their listeners now; rows appear only when the service
        // answers.
        bindedAdapter = BindedDevicesAdapter(this, ArrayList())
        bindedAdapter.setListener(BindedDeviceItemClickListener)
        availableAdapter = AvailableDevicesAdapter(this, ArrayList())
        availableAdapter.setListener(AvailableDeviceItemClickListener)
        otherAdapter = OtherDevicesAdapter(this, ArrayList())
        otherAdapter.setListener(OtherDeviceItemClickListener)
        setupList(R.id.rvBindedDevices, bindedAdapter)
        setupList(R.id.rvAvailableDevices, availableAdapter)
        setupList(R.id.rvOtherDevices, otherAdapter)
        loadDevices()
    }

    private fun setupList(id: Int, adapter: RecyclerView.Adapter<*>) {
        val list = findViewById<RecyclerView>(id)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
    }

    /** The account's baby cameras, each with the baby it is bound to (if any) at the service. */
    private fun loadDevices() {
        // The answer is moved to the main thread because it updates adapters and views, and the
        // subscription is tied to scopeProvider so it ends with the screen's scope.
        babyInfoManager.getDeviceOnBaby(babyId)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<List<String>>(scopeProvider))
            .subscribe(Consumer { binded ->
                val babyDevices = deviceManager.sharedDevices.filter { it.supportsFeature(DeviceFeature.babyCamSupport) }
                val onOtherBaby = HashSet<String>()
                // Every uid bound to any baby other than this one; a uid listed under several
                // babies is kept once by the set.
                for ((id, uids) in babyInfoManager.babyDeviceMap) {
                    if (id != babyId) onOtherBaby.addAll(uids)
                }
                // The three filters put each camera in exactly one list, and being bound here
                // wins. With cameras A, B, C, bound [A] and C on another baby, the lists are [A],
                // [B], [C]; if A were also on another baby it would still show only as bound.
                bindedAdapter.setData(babyDevices.filter { binded.contains(it.uid) }.toMutableList<DeviceInfo2?>())
                availableAdapter.setData(babyDevices.filter { !binded.contains(it.uid) && !onOtherBaby.contains(it.uid) }.toMutableList<DeviceInfo2?>())
                otherAdapter.setData(babyDevices.filter { !binded.contains(it.uid) && onOtherBaby.contains(it.uid) }.toMutableList<DeviceInfo2?>())
                // The empty note depends on the baby-capable cameras, not on the lists, so it
                // stays hidden even when every camera is bound elsewhere.
                findViewById<View>(R.id.tvNoDevice).visibility = if (babyDevices.isEmpty()) View.VISIBLE else View.GONE
            }, OnCreateErrorConsumer)
    }

    /**
     * The babyId parameter shadows the field, so callers name the baby explicitly. The reply's
     * Boolean is not read: any success reloads the lists, and errors go to the error consumer.
     */
    fun bindDeviceToBabyId(uid: String, babyId: Long) {
        babyInfoManager.bindBabyIdToDevice(babyId, uid)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Boolean>(scopeProvider))
            .subscribe(Consumer {
                dismissLoading()
                loadDevices()
            }, BindDeviceErrorConsumer())
    }

    fun unBindDeviceToBabyId(uid: String, babyId: Long) {
        // Unbinding sends a one-element uid list; the reply is handled as in bindDeviceToBabyId.
        babyInfoManager.unbindBabyToDevice(babyId, listOf(uid))
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<Boolean>(scopeProvider))
            .subscribe(Consumer {
                dismissLoading()
                loadDevices()
            }, UnbindDeviceErrorConsumer())
    }
}

/**
 * All three adapters use this holder with item_baby_device, which must contain tvDeviceName and
 * tvDeviceAction.
 */
class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val name: TextView = itemView.findViewById(R.id.tvDeviceName)
    val action: TextView = itemView.findViewById(R.id.tvDeviceAction)
}

/** Cameras bound to this baby: the row's button unbinds. */
class BindedDevicesAdapter(val activity: BabyDeviceManageActivity, data: MutableList<DeviceInfo2?>) :
    SimpleRecyclerAdapter<DeviceViewHolder, DeviceInfo2?>(activity, data, R.layout.item_baby_device) {
    override fun bindView(holder: DeviceViewHolder, item: DeviceInfo2?) {
        holder.name.text = item?.nickName
        holder.action.setText(R.string.baby_device_unbind)
        holder.action.visibility = View.VISIBLE
        // A new listener per bind carries the current item, so a recycled row acts on the camera
        // it now shows. A null item shows an empty name.
        holder.action.setOnClickListener(BindedDeviceClickListener(this, item))
    }

    override fun buildViewHolder(itemView: View) = DeviceViewHolder(itemView)
}

/** Free cameras: the row's button binds to this baby. */
class AvailableDevicesAdapter(val activity: BabyDeviceManageActivity, data: MutableList<DeviceInfo2?>) :
    SimpleRecyclerAdapter<DeviceViewHolder, DeviceInfo2?>(activity, data, R.layout.item_baby_device) {
    override fun bindView(holder: DeviceViewHolder, item: DeviceInfo2?) {
        holder.name.text = item?.nickName
        holder.action.setText(R.string.baby_device_bind)
        holder.action.visibility = View.VISIBLE
        holder.action.setOnClickListener(AvailableDeviceClickListener(this, item))
    }

    override fun buildViewHolder(itemView: View) = DeviceViewHolder(itemView)
}

/** Cameras bound to another baby: shown without an action. */
class OtherDevicesAdapter(val activity: BabyDeviceManageActivity, data: MutableList<DeviceInfo2?>) :
    SimpleRecyclerAdapter<DeviceViewHolder, DeviceInfo2?>(activity, data, R.layout.item_baby_device) {
    override fun bindView(holder: DeviceViewHolder, item: DeviceInfo2?) {
        holder.name.text = item?.nickName
        // Hiding the button and setting no listener is the only difference from the other two row
        // kinds.
        holder.action.visibility = View.GONE
    }

    override fun buildViewHolder(itemView: View) = DeviceViewHolder(itemView)
}
