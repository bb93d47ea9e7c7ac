/*
 * Dagger graph for the cloud module, built on AppComponent's bindings plus CloudModule.
 * CloudManager.init creates one instance through the factory and stores it. Screens, fragments and
 * managers then call the matching inject method to have their @Inject members filled, and one
 * getter exposes the module's CloudImageManager.
 */
package com.syvolin.cloud.newCloud

import com.syvolin.base.di.AppComponent
import com.syvolin.cloud.device.Session
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivity
import com.syvolin.cloud.newCloud.activity.CloudManageFragment
import com.syvolin.cloud.newCloud.activity.CloudManagementServiceManageActivity
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivity
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository
import com.syvolin.cloud.newCloud.download.CloudApiManager
import com.syvolin.cloud.newCloud.download.CloudImageManager
import com.syvolin.cloud.newCloud.download.CloudManager
import com.syvolin.cloud.newCloud.fragment.CloudMyFragment
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragment
import com.syvolin.cloud.newCloud.pay.PayResultActivity
import dagger.Component
import javax.inject.Singleton

/**
 * 云存和移动相关依赖
 *
 */
@Component(
    dependencies = [AppComponent::class],
    modules = [CloudModule::class]
)
/**
 * Singleton scope ties the CloudImageManager and CloudRepository from CloudModule to this
 * component instance. Every injection through the same instance shares them, while a newly created
 * component makes fresh ones.
 */
@Singleton
interface CloudComponent {
  @Component.Factory
  public interface CloudComponentFactory {
    fun create(appComponent: AppComponent): CloudComponent
  }

  /**
   * Returns the same scoped CloudImageManager that is injected elsewhere, not a new object on each
   * call.
   */
  fun getCloudSession(): CloudImageManager

  fun injectEnvironment(cloudApiManager: CloudApiManager)

  fun injectVideoDownload(cloudVideoDownloadActivity: CloudVideoDownloadActivity)

  fun injectPayResult(payResultActivity: PayResultActivity)

  fun injectImageLoader(session: Session)

  fun injectImageIndex(cloudImageIndexActivity: CloudImageIndexActivity)

  fun injectVideoActivity(cloudVideoActivity: CloudVideoActivity)

  fun injectLogger(deviceCloudRepository: DeviceCloudRepository)

  fun injectImageFragment(fragment: CloudMyFragment)

  fun injectDeviceActivity(activity: CloudManageFragment)

  fun injectApiManager(apiManager: CloudManager)

  fun injectVideoFragment(fragment: CloudVideoFragment)

  fun injectServiceManage(fragment: CloudManagementServiceManageActivity)
}
