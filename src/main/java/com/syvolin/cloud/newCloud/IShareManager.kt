package com.syvolin.cloud.newCloud

import android.app.Activity
import android.content.Context

/**
 * Sharing hook held by CloudModuleManager.shareManager, which only that object can assign.
 */
interface IShareManager {

  enum class ShareType{
    TYPE_QQ,
    TYPE_Wechat
  }

  fun init(context: Context)

  fun share(activity: Activity, shareType: ShareType, title : String, description :String, url: String)

  fun release(activity: Context)

  fun onResume(context: Context)

  fun onPause(context: Context)

  // The reward-ad SDKs that the task page shows ads from, started before their first ad loads.
  fun initGdtSdk(context: Context)

  fun initTtSdk(context: Context)

  fun initKsSdk(context: Context)

  fun initLanRenSdk(context: Context)
}
