/*
 * View model that builds a paged alert stream for the current user's alert-capable devices and
 * keeps the latest stream in alerts. Its init collects the uid of every device, including shared
 * ones, that has bell alerts on and supports alerts, then requests alerts up to the end of today.
 * Each fetch method replaces alerts with a new Observable from AlertRepository2 and returns it.
 */
package com.dorvania.yicamera.alert

import androidx.lifecycle.ViewModel

import com.dorvania.yicamera.base.UserManager
import com.dorvania.yicamera.db.DeviceManager
import com.dorvania.yicamera.util.DateTimeUtil

import androidx.paging.PagedList

import io.reactivex.Observable

class AlertViewModel : ViewModel() {
    private var alerts: Observable<PagedList<Alert>>
    /**
     * 设备uids
     */
    val uids = mutableListOf<String>()

    companion object {
        // Lives in the companion, so it is shared by all instances; it is read only through
        // getPageSize and nothing here reassigns it.
        private var pageSize = 20
        fun getPageSize() = pageSize
    }

    init {
        DeviceManager.getInstance().getAllDevicesWithShared().forEach { device ->
            if (device.isBellAlert && device.isAlertSupported()) {
                uids.add(device.uid)
            }
        }
        val user_id = UserManager.getInstance().userInfo.userAccount
        // end time: one day (in ms) after the start of today
        alerts = fetchAlerts(user_id, true, uids.toTypedArray(), Alert.subTypeNineteen, DateTimeUtil.getRegionTodayStart() + 86400000L, intArrayOf())
    }

    fun fetchAlerts(userid: String, flag: Boolean, did: Array<String>, startTime: Long, endTime: Long, categories: IntArray): Observable<PagedList<Alert>> {
        alerts = AlertRepository2.getAlertsByDevices(userid, flag, did, startTime, endTime, categories)
        return alerts
    }

    fun fetchAlertsByWhitelist(userid: String, time: Long, w102List: Array<String>, flag: Boolean, did: Array<String>, startTime: Long, endTime: Long, categories: IntArray): Observable<PagedList<Alert>> {
        alerts = AlertRepository2.getAlerts(userid, time, w102List, flag, did, startTime, endTime, categories)
        return alerts
    }

    fun deleteAlert(alert: Alert) {
        AlertRepository2.insertAlerts(arrayOf(alert))
    }
}
