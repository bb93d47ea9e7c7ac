/*
 * Dagger module supplying two singleton bindings: a CloudImageManager built from the user settings
 * and the device manager, and a CloudRepository for cloud order calls.
 */
package com.syvolin.cloud.newCloud

import com.syvolin.base.bean.DeviceManager
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.di.HttpEngine
import com.syvolin.cloud.newCloud.download.CloudImageManager
import com.syvolin.cloud.newCloud.interactor.CloudOrderApi
import com.syvolin.cloud.newCloud.interactor.CloudRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class CloudModule() {

  @Provides
  @Singleton
  fun provideCloudSession(userDataSource: UserSettings, deviceDataSource: DeviceManager): CloudImageManager {
    return CloudImageManager(userDataSource, deviceDataSource)
  }

  @Provides
  @Singleton
  fun provideCloudHttpClient(httpEngine: HttpEngine): CloudRepository {
    // The repository receives both a service created for CloudOrderApi by the shared base client
    // and the HttpEngine itself.
    return CloudRepository(httpEngine.baseHttp.createService(CloudOrderApi::class.java), httpEngine)
  }
}
