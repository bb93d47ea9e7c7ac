package com.dorvania.yicamera.fragment

import android.content.Intent
import com.dorvania.yicamera.R
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity
import com.dorvania.yicamera.activity.camera.setting.CameraSharedSettingActivity
import com.dorvania.yicamera.base.StatisticHelper
import com.dorvania.yicamera.bean.DeviceInfo
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.syvolin.base.bean.BaseObserver
import com.syvolin.base.ui.OnDialogButtonClickListener
import com.syvolin.base.ui.SimpleDialog
import com.syvolin.cloud.billing.PurchaseManager
import com.syvolin.cloud.google_billing.bean.SkuListInfo

class DeviceListFragment {

    /**
     * Collects the payment ids from a SKU list and requests their product details.
     */
    class SkuListSubscriber : BaseObserver<SkuListInfo>() {
        public override fun onNext(t: SkuListInfo) {
            val paymentProductIds = ArrayList<SkuListInfo.PaymentProductIdsBean>()
            val productsDtos = t.productsDtos
            if (productsDtos != null && !productsDtos.isEmpty()) {
                val productsDtos = t.productsDtos
                if (productsDtos != null) {
                    for (bean: SkuListInfo.ProductsDtosBean? in productsDtos) {
                        if (bean?.paymentProductIds != null) {
                            // The product's auto flag becomes the payment ids' type
                            val productIds = bean?.paymentProductIds
                            if (productIds != null) {
                                productIds.type = bean?.isAutoFlag
                            }
                            // Products without payment ids are skipped, so the list holds one
                            // entry per remaining product, in source order.
                            paymentProductIds.add(bean.paymentProductIds!!)
                        }
                    }
                }
                // An empty or null SKU list issues no product-details query.
                if (paymentProductIds.isNotEmpty()) {
                    PurchaseManager.queryProductDetails(paymentProductIds).subscribe()
                }
            }
        }

        public override fun onError(e: Throwable) {
            super.onError(e)
        }
    }

    class OfflineDialogListener(
        private val info: DeviceInfo,
        private val fragment: DeviceListFragment
    ) : OnDialogButtonClickListener {
        /**
         * The right button re-runs the device list's pull-to-refresh.
         */
        override fun onDialogRightBtnClick(dialog: SimpleDialog) {
            (fragment.`_$_findCachedViewById`(R.id.recyclerRefresh) as RecyclerViewPullToRefresh).refreshHeader()
        }

        override fun onDialogLeftBtnClick(dialog: SimpleDialog) {
            // A shareStatus of 0 opens the full camera settings, and any other value opens the
            // shared-device settings.
            val intent = if (info.shareStatus == 0) {
                Intent(fragment.activity, CameraSettingActivity::class.java)
            } else {
                Intent(fragment.activity, CameraSharedSettingActivity::class.java)
            }
            intent.putExtra("uid", info.uid)
            // This flag tells the settings screen it was opened from the offline dialog.
            intent.putExtra("fromOfflineDialog", true)
            fragment.startActivity(intent)
            // The click is reported after the settings screen is started.
            StatisticHelper.reportClick(fragment.activity, StatisticHelper.ClickEvent.OFFLINE_DELETE)
        }
    }
}
