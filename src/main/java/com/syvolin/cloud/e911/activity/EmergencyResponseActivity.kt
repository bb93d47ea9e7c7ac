/*
 * Address management screen for the E911 service: it lists saved addresses, each with the online
 * devices linked to it, and gates every edit on whether the service is expired. loadAddresses
 * fetches addresses, then their device groupings, joins the two on a background thread, and
 * publishes the result to both E911Manager and the adapter. Two event-bus subscriptions drive
 * later updates: RetryState reloads the list and can open device selection for one address, and
 * AddressInfo2 re-reads expiry and redraws the status banner. Deletion goes through a confirm
 * dialog and DeleteAddressCallback, which edits the shared addressList by index.
 */
package com.syvolin.cloud.e911.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.android.arouter.facade.annotation.Route
import com.uber.autodispose.AutoDispose
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.di.AppParams
import com.syvolin.base.log.AppLog
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.base.util.permission.PermissionListener
import com.syvolin.cloud.R
import com.syvolin.cloud.constants.CloudConstants
import com.syvolin.cloud.e911.bean.AddressInfo
import com.syvolin.cloud.e911.E911Manager
import com.syvolin.cloud.e911.model.AddressInfo2
import com.syvolin.cloud.e911.model.RetryState
import com.syvolin.cloud.e911.adapter.EmergencyAddressAdapter
import com.syvolin.cloud.e911.api.E911Repository
import com.syvolin.cloud.e911.location.LocationPermissionHelper
import com.syvolin.cloud.e911.E911Initializer
import com.syvolin.base.EventBus
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.android.synthetic.main.cl_activity_emergency_response.*

/**
 * 地址管理页
 *
 */
@Route(path = "/e911/emergencyResponse")
class EmergencyResponseActivity : SimpleBarRootActivity(),
    EmergencyAddressAdapter.OnAddressActionListener, BaseAdapter2.OnItemLongClickListener {

    var adapter: EmergencyAddressAdapter? = null
    // Set from RetryState.enabled and consumed by the next successful load, which clears it before
    // navigating, so each event navigates at most once.
    private var navigateToDevice = false
    // Holds RetryState.retryCount, which the next successful load compares with each addressId to
    // pick the address to open.
    private var pendingAddressId = -1
    private lateinit var statusLayout: LinearLayout
    private lateinit var statusText: TextView
    // Shared with DeleteAddressCallback and E911Manager. Adapter positions are one higher than
    // indices here because the header takes position 0.
    val addressList = arrayListOf<AddressInfo>()
    private var subscriptionDisposable: Disposable? = null
    private var expiryDisposable: Disposable? = null
    //服务是否过期
    private var serviceExpired = false

    @Inject
    lateinit var deviceDataSource: DeviceManager

    @Inject
    lateinit var e911Service: E911Repository

    @Inject
    lateinit var appParams: AppParams

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate and initView, which uses deviceDataSource and
        // e911Service when it builds the adapter and loads data.
        E911Initializer.e911Component.injectEmergencyResponse(this)
        super.onCreate(savedInstanceState)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterRx()
    }

    private fun initView() {
        setContentView(R.layout.cl_activity_emergency_response)
        setTitle(R.string.activity_title_emergency_response)
        addMenu(R.id.add, R.drawable.ic_emergency_response_more)
        rvAddressList.layoutManager = LinearLayoutManager(this)
        adapter = EmergencyAddressAdapter(deviceDataSource, this)
        rvAddressList.adapter = adapter
        val header = LayoutInflater.from(this).inflate(R.layout.cl_layout_emergency_response_head, null, false)
        header.findViewById<ImageView>(R.id.ivAddAddress).setOnClickListener(this)
        adapter?.setHeaderView(header)
        adapter?.setItemLongClickListener(this)
        // statusLayout and statusText are lateinit, so they must be assigned from the header
        // before updateStatusBanner reads them below.
        statusLayout = header.findViewById(R.id.llStatus)
        statusText = header.findViewById(R.id.tvStatus)
        loadAddresses()
        // Subscriptions are registered right after the first load starts, so a RetryState arriving
        // now triggers another full load.
        registerRx()
        serviceExpired = E911Manager.instance.needsE911Activation()
        updateStatusBanner()
        findViewById<TextView>(R.id.tvRenew).setOnClickListener(this)
    }

    override fun onMenuItemClick(v: View) {
        if (v.id == R.id.add) {
            startActivity(Intent(this, MoreInformationActivity::class.java))
        }
    }

    override fun onAddressSelected(addressInfo: AddressInfo) {
        if(serviceExpired){
            helper.showToast(R.string.renew_tip)
            return
        }
        // Editing an address requires location permission. When it is granted, the whole
        // AddressInfo is sent with NEED_UPDATE true. When denied, the attempt is only logged.
        LocationPermissionHelper.instance.ensureLocationPermission(this, object : PermissionListener {
            override fun onPermissionGranted(requestCode: Int) {
                startActivity(Intent(this@EmergencyResponseActivity, EnterAddressActivity::class.java)
                    .putExtra("GOOGLE_ADDRESS", addressInfo)
                    .putExtra("NEED_UPDATE", true))
            }

            override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>?) {
                AppLog.info("location permission denied")
            }
        })
    }

    override fun onAddressDetailRequested(addressInfo: AddressInfo) {
        if(serviceExpired){
            helper.showToast(R.string.renew_tip)
            return
        }
        // Unlike onAddressSelected, this sends only the addressId, an Int, under the same extra
        // key.
        startActivity(Intent(this, SelectDeviceActivity::class.java).putExtra(
            "GOOGLE_ADDRESS", addressInfo.addressId))
    }

    override fun onItemDelete(itemView: View?, position: Int) {
        // The header sits at adapter position 0, so a long-press on the first address arrives as
        // position 1 and gives index 0. A long-press on the header gives -1 and is rejected below.
        val index = position - 1
        if (index !in addressList.indices) {
            AppLog.error("index out of bound $index")
            return
        }
        //服务过期，不允许删除地址
        if(serviceExpired){
            helper.showToast(R.string.renew_tip)
            return
        }
        helper.showConfirmDialog(R.string.delete_address_tip, R.string.system_cancel,
            R.string.system_confirm, object : OnDialogButtonClickListener {
                override fun onDialogLeftBtnClick(dialog: SimpleDialog?) {
                }

                override fun onDialogRightBtnClick(dialog: SimpleDialog?) {
                    dialog?.dismiss()
                    // The size check runs only after the user confirms, so the last remaining
                    // address is never sent for deletion; a toast is shown instead.
                    if (addressList.size == 1) {
                        helper.showToast(R.string.delete_address_message)
                    } else {
                        showLoading()
                        // index is captured when the dialog opens, and DeleteAddressCallback
                        // removes that same index once the server confirms.
                        e911Service.deleteAddress(addressList[index].addressId)
                            .`as`(AutoDispose.autoDisposable(scopeProvider))
                            .subscribe(DeleteAddressCallback(this@EmergencyResponseActivity, index))
                    }
                }
            })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivAddAddress -> {
                if(serviceExpired){
                    helper.showToast(R.string.renew_tip)
                    return
                }
                // The limit of 5 is checked against E911Manager's address list, which
                // loadAddresses and DeleteAddressCallback keep in step with addressList.
                if(E911Manager.instance.allAddressInfo.size>=5){
                    helper.showToast(R.string.add_address_tip)
                    return
                }
                LocationPermissionHelper.instance.ensureLocationPermission(this@EmergencyResponseActivity, object : PermissionListener {
                    override fun onPermissionGranted(requestCode: Int) {
                        startActivity(Intent(this@EmergencyResponseActivity, EnterAddressActivity::class.java))
                    }

                    override fun onPermissionsDenied(requestCode: Int, list: MutableList<String>?) {
                        AppLog.info("location permission denied")
                    }
                })
            }
            R.id.tvRenew -> {
                // Renewal opens the e911 web flow with the URL stored under
                // CloudConstants.E911_URL as its path.
                startActivity(Intent(this,E911Activity::class.java).putExtra("path", appParams.getParam(CloudConstants.E911_URL)))
            }
        }
    }

    private fun updateStatusBanner() {
        if(serviceExpired){
            statusLayout.setBackgroundResource(R.drawable.bg_e911_expired)
            statusText.text = getString(R.string.cloud_serviceExpired)
            findViewById<TextView>(R.id.tvRenew).visibility=View.VISIBLE
        } else{
            statusLayout.setBackgroundResource(R.drawable.bg_emergency_response)
            statusText.text = getString(R.string.smart_emergency_response_product)
            findViewById<TextView>(R.id.tvRenew).visibility=View.GONE
        }
    }

    private fun loadAddresses() {
        showLoading()
        e911Service.queryAddresses()
            .flatMap { addresses ->
                // addressList is replaced only once the device request succeeds, so a failure
                // leaves it matching the data the adapter still shows.
                e911Service.getAddressDevices().doOnNext {
                    addressList.clear()
                    addressList.addAll(addresses)
                }
            }
            .observeOn(Schedulers.io())
            .map {

                // Runs on the io scheduler. For each address, it finds device groups with the same
                // addressId and appends only devices that deviceDataSource knows and reports
                // online. For example, a group listing uids A online, B offline and C unknown adds
                // only A. A null device list becomes empty, so the loop is skipped.
                for (addressInfo in addressList) {
                    for (addressDeviceList in it) {
                        if (addressInfo.addressId == addressDeviceList.addressId) {
                            if (addressDeviceList.devices == null) {
                                addressDeviceList.devices = ArrayList()
                            }
                            for (addressDeviceInfo in addressDeviceList.devices) {
                                deviceDataSource.findDevice(addressDeviceInfo.uid)?.let { device ->
                                    if (device.isOnline) {
                                        addressInfo.deviceList.add(addressDeviceInfo)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(object : Observer<Any> {
                override fun onSubscribe(d: Disposable) {

                }

                // On failure the adapter keeps its previous data and the loading indicator is
                // cleared.
                override fun onError(e: Throwable) {
                    dismissLoading()
                    AppLog.error("get address failed $e")
                    helper.showToast(R.string.network_failed_request)
                }

                override fun onComplete() {
                }

                // The map step returns Unit, so this argument carries no data; the joined result
                // is read from addressList.
                override fun onNext(any: Any) {
                    dismissLoading()
                    E911Manager.instance.setAddressInfoList(addressList)
                    adapter?.setData(addressList)
                    if (navigateToDevice) {
                        navigateToDevice = false
                        var selectedAddress: AddressInfo? = null
                        // return@forEach only skips the current element, so the scan continues,
                        // and with duplicate ids the last match is kept.
                        addressList.iterator().forEach {
                            if (it.addressId == pendingAddressId) {
                                selectedAddress = it
                                return@forEach
                            }
                        }
                        // If no address has the pending id, device selection is skipped and the
                        // flag stays cleared.
                        if (selectedAddress != null) {
                            val intent = Intent(this@EmergencyResponseActivity, SelectDeviceActivity::class.java)
                            intent.putExtra("GOOGLE_ADDRESS", pendingAddressId)
                            startActivity(intent)
                        }
                    }
                }
            })
    }

    // Nested rather than inner, it holds the activity explicitly and the index chosen when the
    // dialog opened. On error, addressList and the adapter stay unchanged.
    class DeleteAddressCallback(private val activity: EmergencyResponseActivity, private val position: Int) : BaseObserver<String>() {
        override fun onError(e: Throwable) {
            super.onError(e)
            activity.dismissLoading()
            AppLog.error("delete address error $e")
            activity.helper.showToast(R.string.network_failed_request)
        }

        override fun onNext(tEntity: String) {
            activity.dismissLoading()
            // The local removal mirrors the server-side delete, and the shortened list then goes
            // to E911Manager and the adapter.
            activity.addressList.removeAt(position)
            E911Manager.instance.setAddressInfoList(activity.addressList)
            activity.adapter?.setData(activity.addressList)
        }
    }

    private fun registerRx() {
        // The RetryState fields are stored before loadAddresses runs, so that load's onNext sees
        // them.
        subscriptionDisposable = EventBus.getDefault().toObservable(RetryState::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe { event: RetryState ->
                navigateToDevice = event.enabled
                pendingAddressId = event.retryCount
                loadAddresses()
            }
        // Only expiry and the banner are updated here; the address list is not reloaded.
        expiryDisposable = EventBus.getDefault().toObservable(AddressInfo2::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe {
                serviceExpired = E911Manager.instance.needsE911Activation()
                updateStatusBanner()
            }
    }

    // Both subscriptions are also bound to AutoDispose; disposing them here in onDestroy ends them
    // even if that scope has not yet ended.
    private fun unregisterRx() {
        subscriptionDisposable?.dispose()
        expiryDisposable?.dispose()
    }
}
