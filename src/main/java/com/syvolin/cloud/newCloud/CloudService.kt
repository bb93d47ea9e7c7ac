/*
 * Pluggable request interface stored in CloudManager.cloudService, with results returned through
 * LoadCallback; ChargeCodeSnActivity calls requestConfig with a card serial as the path.
 */
package com.syvolin.cloud.newCloud

import com.syvolin.cloud.newCloud.bean.CloudImageInfo
import com.syvolin.cloud.newCloud.util.LoadCallback
import org.json.JSONObject

interface CloudService {
  fun cancelRequest(path: String)

  fun requestConfig(path: String, callback: LoadCallback<JSONObject>)

  fun queryImageList(cloudId: String, startTime: Long, endTime: Long,
      markers: List<Int>, callback: LoadCallback<List<CloudImageInfo>>)
}
