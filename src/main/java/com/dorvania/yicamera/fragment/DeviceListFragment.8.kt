package com.dorvania.yicamera.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvania.yicamera.view.BannerView
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh
import com.syvolin.base.adapter.BaseAdapter2
import com.syvolin.base.ui.BaseUiFragment
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo
import com.syvolin.cloud.newCloud.download.CloudManager

class DeviceListFragment : BaseUiFragment(), RecyclerViewPullToRefresh.OnHeaderRefreshListener,
    BaseAdapter2.OnLoadMoreListener, View.OnClickListener {
    companion object

    private var bannerList: ArrayList<BannerView.BannerInfo> = ArrayList()
    private var selectedBanner: BannerView.BannerInfo? = null

    private var scrollOffset = 0
    private var bannerDetail: BannerDetailInfo? = null

    /**
     * Only CONNECTIVITY_ACTION triggers onConnectivityChanged. Any other action delivered here is
     * ignored.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent.action) {
                onConnectivityChanged()
            }
        }
    }

    inner class DeviceAdapter : BaseAdapter2() {
        override fun getItemViewType(position: Int): Int {
            // The count is read once so that every branch compares against the same value.
            val itemCount = getItemCount()
            when (position) {
                // The last position is tested first, so it always gets type 9, even when it is
                // also position 0 or 1. For example, with itemCount 1, position 0 is 9 and not a
                // banner type.
                itemCount - 1 -> return 9
                // selectedBanner wins over bannerItems. The result is 8 whenever selectedBanner is
                // set, 6 only when nothing is selected and the list is non-empty, and 0 otherwise.
                0 -> return if (selectedBanner == null) {
                    if (bannerItems.isNotEmpty()) 6 else 0
                } else {
                    8
                }
                // Position 1 is the first content row only when there is no banner. With a banner
                // it returns 0 here, and content starts one row later.
                1 -> return if (bannerItems.isEmpty() && selectedBanner == null) {
                    if (!isLoading) {
                        if (deviceList.isEmpty()) 2 else 4
                    } else {
                        1
                    }
                } else {
                    0
                }
                else -> if (deviceList.isEmpty()) {
                    // While loading, the result does not depend on deviceList. Rows after offset+1
                    // with the header collapsed get 3, or 5 when kitList is non-empty; all other
                    // rows get 1.
                    if (isLoading) {
                        return if (kitList.isEmpty()) {
                            if (!isCameraHeaderExpanded && position != (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                3
                            } else {
                                1
                            }
                        } else {
                            if (!isCameraHeaderExpanded && position != (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                5
                            } else {
                                1
                            }
                        }
                    } else {
                        if (kitList.isEmpty()) {
                            if (isCameraHeaderExpanded) {
                                // Position offset+1 is left to the final return of 2. The row
                                // after it is 7 only when shouldShowPurchase() is true, and every
                                // other row is 1. So in the expanded state types 3 and 5 never
                                // occur.
                                if (position != (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                    return if (position == 2 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position != (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                if (position == 2 + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                // When the purchase row is shown, the row after it stays 1. The
                                // rows after that are 3 when kitList is empty and 5 otherwise.
                                return if (position == (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) + 3 && CloudManager.getInstance2().shouldShowPurchase()) {
                                    1
                                } else {
                                    3
                                }
                            }
                            return 2
                        } else {
                            if (isCameraHeaderExpanded) {
                                if (position != (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                    return if (position == 2 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position != (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1) {
                                if (position == 2 + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == 3 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                    1
                                } else {
                                    5
                                }
                            }
                            return 2
                        }
                    }
                } else {
                    if (isLoading) {
                        if (kitList.isEmpty()) {
                            if (!isCameraHeaderExpanded && position != (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                return 3
                            } else {
                                return 1
                            }
                        } else {
                            if (!isCameraHeaderExpanded && position != (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) + 1) {
                                return 5
                            } else {
                                return 1
                            }
                        }
                    } else {
                        if (kitList.isEmpty()) {
                            if (isCameraHeaderExpanded) {
                                // Device rows run from offset+1 through deviceList.size+offset and
                                // get type 4. Example: with one banner and 3 devices, devices sit
                                // at 2..4. Position 5 is 7 or 1, and position 6 is 1 when purchase
                                // is shown. With the header collapsed, rows after that are 3.
                                if (position < (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > deviceList.size + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (position == deviceList.size + 1 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position < (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > deviceList.size + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                if (position == deviceList.size + 1 + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == deviceList.size + 2 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                    1
                                } else {
                                    3
                                }
                            }
                            return 4
                        } else {
                            if (isCameraHeaderExpanded) {
                                // This is the same layout as the kit-less case above, except that
                                // the trailing collapsed rows are type 5.
                                if (position < (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > deviceList.size + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (position == deviceList.size + 1 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                            } else if (position < (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1) + 1 || position > deviceList.size + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                if (position == deviceList.size + 1 + (if (bannerItems.isEmpty() && selectedBanner == null) 0 else 1)) {
                                    return if (CloudManager.getInstance2().shouldShowPurchase()) {
                                        7
                                    } else {
                                        1
                                    }
                                }
                                return if (position == deviceList.size + 2 + (if (bannerItems.isNotEmpty() || selectedBanner != null) 1 else 0) && CloudManager.getInstance2().shouldShowPurchase()) {
                                    1
                                } else {
                                    5
                                }
                            }
                            return 4
                        }
                    }
                }
            }
        }

        /**
         * The span lookup is installed only when the layout manager is already a GridLayoutManager
         * at attach time. The layout manager therefore has to be set before this adapter.
         */
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is GridLayoutManager) {
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Only type 5 rows take one span, and every other type takes two.
                        // getItemViewType runs again for each position, so span sizes follow the
                        // current lists and flags.
                        return if (getItemViewType(position) == 5) 1 else 2
                    }
                }
            }
        }
    }
}
