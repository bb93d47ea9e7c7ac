/*
 * Contract for storing, querying and paging alerts, filtered by arrays of device uids, a user,
 * time bounds and alert types or categories. Query methods return lists directly. Paged variants
 * return a DataSource.Factory for androidx paging. The observe methods return an RxJava Single
 * holding a list of uid strings. Write methods take arrays of Alert for saving, updating and
 * marking read, alongside bulk deletion before a time and a full clear.
 */
package com.dorvania.yicamera.alert

import androidx.paging.DataSource

import io.reactivex.Single

interface AlertRepository {

    fun countAlerts(uids: Array<String>): Long
    fun getLatestTime(): Long
    fun getOldestTime(): Long

    fun queryAlerts(userId: String, uids: Array<String>, startTime: Long, endTime: Long, alertTypes: IntArray): List<Alert>
    fun queryAlertsForUser(userId: String, uids: Array<String>, startTime: Long, endTime: Long): List<Alert>
    /**
     * The paged variants take the same filters as the matching query methods but return a DataSource.Factory
     * keyed by Int instead of a list.
     */
    fun pageAlerts(userId: String, uids: Array<String>, startTime: Long, endTime: Long, alertTypes: IntArray): DataSource.Factory<Int, Alert>
    fun pageAlertsForUser(userId: String, uids: Array<String>, startTime: Long, endTime: Long): DataSource.Factory<Int, Alert>
    fun observeUidsByCategory(uids: Array<String>, categories: IntArray, subTypes: Array<String>, startTime: Long): Single<List<String>>
    fun observeUidsByCategoryForUser(uids: Array<String>, categories: IntArray, subTypes: Array<String>, startTime: Long): Single<List<String>>
    /**
     * The whitelist variants add a subTypes filter with its own startSubTypes and endSubTypes
     * bounds, separate from startTime.
     */
    fun pageAlertsByWhitelist(userId: String, startTime: Long, uids: Array<String>, subTypes: Array<String>, startSubTypes: Long, endSubTypes: Long, categories: IntArray): DataSource.Factory<Int, Alert>
    fun pageAlertsByWhitelistForUser(userId: String, startTime: Long, uids: Array<String>, subTypes: Array<String>, startSubTypes: Long, endSubTypes: Long): DataSource.Factory<Int, Alert>

    fun saveAlerts(alerts: Array<Alert>)
    fun updateAlerts(alerts: Array<Alert>)
    fun deleteAlertsBefore(startTime: Long)
    fun clearAlerts()
    fun markAlertsRead(alerts: Array<Alert>)

    /**
     * 未读消息监听
     */
    fun observeUnreadCount(uids: Array<String>, startTime: Long): Single<List<String>>
    fun observeUidsForUser(uids: Array<String>, types: Array<String>, time: Long): Single<List<String>>
    fun markAllRead(userId: String, uid: String, time: Long)

}
