/*
 * Process-wide entry point of the cloud module, holding the Dagger component, the test flag, the
 * module configuration and two optional hooks. init must run first: it sets the test flag, builds
 * the component, registers three singletons for events, loads the cloud parameter JSON from assets
 * and prepares the image database. Reading cloudComponent or moduleConfig before init throws,
 * because both are lateinit.
 */
package com.syvolin.cloud.newCloud

import com.syvolin.base.BaseApplication
import com.syvolin.base.di.AppComponent
import com.syvolin.base.http.ServerInfo
import com.syvolin.base.log.AppLog
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager
import com.syvolin.cloud.device.Session
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudImageDbManager
import com.syvolin.cloud.newCloud.download.CloudManager as CloudServiceManager

object CloudManager {

  /**
   * Only code inside this object can assign it, so outside callers can only read it and must
   * handle null.
   */
  @JvmStatic
  var shareManager: IShareManager? = null
    private set

  @JvmStatic
  var cloudService: CloudService? = null

  /**
   * The charge screens compare platform with CloudConfigManager.getDefaultPlatform() to choose
   * between ARouter routing and an explicit intent.
   */
  data class ModuleConfig(val needBuy: Boolean = false,
      val needStore: Boolean = true, val platform: String = "yihome", val wechatKey : String = "",
      val userType: Int = 0, val region: String = "")

  @JvmStatic
  lateinit var cloudComponent: CloudComponent

  @JvmStatic
  var isTestMode: Boolean = false
    private set

  @JvmStatic
  lateinit var moduleConfig: ModuleConfig

  /**
   * Needs init to have run first, because it reads cloudComponent.
   */
  fun reset() {
    CloudServiceManager.getInstance().reset()
    cloudComponent.getCloudSession().isCacheAvailable()
  }

  fun init(appComponent: AppComponent, testMode: Boolean) {
    isTestMode = testMode
    DaggerCloudComponent.builder().create(appComponent)
    cloudComponent =
        DaggerCloudComponent.builder().create(appComponent)

    //注册 EventBus
    Session.getInstance().register()
    CloudApiManager.getInstance().register()
    CloudServiceManager.getInstance().registerEventBus()
    // The asset file depends on server location and test mode. CHINA with testMode true loads
    // china_params/cloud_params_test_only.json, and any other location with testMode false loads
    // params/cloud_params_release.json.
    if (appComponent.serverInfo.location == ServerInfo.ServerLocation.CHINA) {
      AppLog.info("load china path")
      appComponent.appParams.loadFromAssets(
          BaseApplication.getInstance(),
          if (testMode) "china_params/cloud_params_test_only.json" else "china_params/cloud_params_release.json"
      )
      AppLog.info("load buy url = ${appComponent.appParams.getParam(CloudConfigManager.getBuyUrl())}")
      AppLog.info("load path = ${appComponent.appParams}")
    } else {
      AppLog.info("load international path")
      appComponent.appParams.loadFromAssets(
              BaseApplication.getInstance(),
              if (testMode) "params/cloud_params_test_only.json" else "params/cloud_params_release.json"
      )
      AppLog.info("load international url = ${appComponent.appParams.getParam(CloudConfigManager.getBuyUrl())}")
      AppLog.info("load international path = ${appComponent.appParams}")
    }
    CloudImageDbManager.getInstance().init(BaseApplication.getInstance())

    // Every init replaces it with the all-default config, so a config assigned before init does
    // not survive it.
    moduleConfig = ModuleConfig()
  }

}
