package com.syvolin.cloud.newCloud.bean

import androidx.annotation.Keep

/**
 * 附近的地址数据
 */
@Keep
data class NearbyAddressInfo(
    var name: String = "",  //详细的地址
    var place_id: String = "",  //地点id
)
