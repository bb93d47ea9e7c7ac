/*
 * Builds the CloudImageManager through CloudModule.provideCloudSession from a UserSettings and a
 * DeviceManager. It stores providers rather than values, so nothing is read from them until get()
 * runs. The static provideServiceTask takes the module and both values directly, which lets a
 * caller skip the providers.
 */
package com.syvolin.cloud.newCloud;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import app.inject.Preconditions;
import javax.inject.Provider;

public final class CloudServiceFactory implements Provider {
  private final CloudModule module;

  private final Provider<UserSettings> userSettingsProvider;

  private final Provider<DeviceManager> deviceManagerProvider;

  public CloudServiceFactory(
      CloudModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    this.module = module;
    this.userSettingsProvider = userSettingsProvider;
    this.deviceManagerProvider = deviceManagerProvider;
  }

  public static CloudServiceFactory create(
      CloudModule module,
      Provider<UserSettings> userSettingsProvider,
      Provider<DeviceManager> deviceManagerProvider) {
    return new CloudServiceFactory(module, userSettingsProvider, deviceManagerProvider);
  }

  public static CloudImageManager provideServiceTask(
      CloudModule instance,
      UserSettings userSettings,
      DeviceManager deviceManager) {
    // Arguments go to the module as userSettings, then deviceManager, and its return value is
    // passed through requireNonNullWithMessage with the @Provides message.
    return Preconditions.requireNonNullWithMessage(instance.provideCloudSession(userSettings, deviceManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CloudImageManager get() {
    // Each call reads both providers and asks the module again, so this factory keeps nothing
    // between calls. DaggerCloudComponent wraps it in DoubleCheck to get a single shared instance.
    return provideServiceTask(module, userSettingsProvider.get(), deviceManagerProvider.get());
  }
}
