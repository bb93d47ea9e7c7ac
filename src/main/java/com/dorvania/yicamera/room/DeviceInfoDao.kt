/*
 * Declares the device-record operations that AppDataBase's helpers call: whole-list reads and
 * writes of DeviceInfo, and single-field updates keyed by uid.
 */
package com.dorvania.yicamera.room

import com.dorvania.yicamera.bean.DeviceInfo

interface DeviceInfoDao {

    fun getAll(): MutableList<DeviceInfo>

    fun insertAll(list: List<DeviceInfo>)

    fun deleteAll()

    fun updateAll(infoList: List<DeviceInfo>)

    fun updatePassword(uid: String, pwd: String)

    fun updateName(uid: String, name: String)

    fun save(deviceInfo: DeviceInfo)

    fun updateTimeZone(uid: String, timeZone: String)

}
