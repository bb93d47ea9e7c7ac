/*
 * Shows a pending service-plan change. It reads a ServiceInfo from the launching intent, fetches
 * the matching order by its order code, and fills in the start date, service period and plan
 * contents. The tutorial tip and the device tip row depend on isFromApple, and the device tip also
 * needs changeStatus 1. The loading indicator is dismissed on both success and error, and
 * AutoDispose ties the subscription to this activity's scope provider.
 */
package com.syvolin.cloud.newCloud.activity

import android.os.Bundle
import android.view.View
import com.uber.autodispose.AutoDispose
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.SimpleBarRootActivity
import com.syvolin.base.util.DateUtils2
import com.syvolin.cloud.R
import com.syvolin.cloud.newCloud.bean.OrderInfo
import com.syvolin.cloud.newCloud.bean.ServiceInfo
import com.syvolin.cloud.newCloud.download.CloudManager
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.cl_activity_pending_service.*

/**
 * 套餐变更待生效
 *
 */
class PendingServiceActivity : SimpleBarRootActivity() {

    private lateinit var serviceInfo: ServiceInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cl_activity_pending_service)
        setTitle(R.string.cloud_servicechange_title)
        // The "chooseOrder" extra must exist and be a ServiceInfo, or this cast throws and the
        // screen never opens.
        serviceInfo = intent.getSerializableExtra("chooseOrder") as ServiceInfo

        if (serviceInfo.isFromApple()) {
            tvPendingTip.setOnClickListener {
                onPendingTipClicked(it)
            }
        } else {
            tvPendingTip.visibility = View.GONE
        }
        // This call runs after serviceInfo is assigned because the request reads its orderCode.
        loadServiceOrder()
    }

    private fun loadServiceOrder() {
        showLoading()
        val cloudManager = CloudManager.getInstance()
        // Results are moved to the main thread because both callbacks touch views.
        cloudManager.getOrderInfo(serviceInfo.orderCode)
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(AutoDispose.autoDisposable(this.scopeProvider))
                .subscribe(object : BaseObserver<OrderInfo>() {
                    override fun onNext(t: OrderInfo) {
                        dismissLoading()
                        bindOrderInfo(t)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        dismissLoading()
                        helper.showMessage(R.string.network_failed_request)
                    }
                })
    }

    private fun bindOrderInfo(orderInfo: OrderInfo) {
        tvValidTime.text = getString(R.string.cloud_servicechange_detail, DateUtils2.formatDateLong(orderInfo.startTime))

        tvServiceTime.text = "${DateUtils2.formatDateLong(orderInfo.startTime)} - ${DateUtils2.formatDateLong(orderInfo.endTime)}"

        // The device tip shows only when changeStatus is 1 and the service isFromApple; every
        // other combination hides it.
        if (orderInfo.changeStatus == 1) {
            if (serviceInfo.isFromApple()) {
                rlDeviceTip.visibility = View.VISIBLE
            } else {
                rlDeviceTip.visibility = View.GONE
            }
        } else {
            rlDeviceTip.visibility = View.GONE
        }
        // A serviceCycle of 12 gives the yearly label, and any other value gives the monthly one.
        val cycle = if (orderInfo.serviceCycle == 12) {
            getString(R.string.yearly)
        } else {
            getString(R.string.monthly)
        }
        // For example, serviceMax 2 and serviceLoop 7 give "2 <camera count>,7-<loop
        // day>,<cycle>", with no spaces after the commas.
        tvServiceContent.text = "${orderInfo.serviceMax} ${getString(R.string.cloud_order_camera_count)}," +
                "${orderInfo.serviceLoop}-${getString(R.string.cloud_loop_day)}," +
                cycle
    }

    private fun onPendingTipClicked(view: View) {
        CloudManager.getInstance().openCloudTutorial()
    }
}
