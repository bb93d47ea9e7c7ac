/*
 * Assigns three dependencies into a BabyVoicePlayListFragment: a BabyVoiceManager, an
 * IAntsCameraManager and a DeviceManager. On the instance path, injectMembers pulls one value from
 * each stored Provider and passes it to the matching static setter. A component that resolves the
 * values itself can call the static setters directly, which DaggerBabyCamComponent does. The
 * fields are written straight into the fragment, so they must be visible within this package.
 */
package com.syvolin.babycam;

import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BabyVoicePlayListFragment_MembersInjector implements MembersInjector<BabyVoicePlayListFragment> {
  private final Provider<BabyVoiceManager> voiceManagerProvider;

  private final Provider<IAntsCameraManager> antsManagerProvider;

  private final Provider<DeviceManager> devicesManagerProvider;

  public BabyVoicePlayListFragment_MembersInjector(Provider<BabyVoiceManager> voiceManagerProvider,
      Provider<IAntsCameraManager> antsManagerProvider,
      Provider<DeviceManager> devicesManagerProvider) {
    this.voiceManagerProvider = voiceManagerProvider;
    this.antsManagerProvider = antsManagerProvider;
    this.devicesManagerProvider = devicesManagerProvider;
  }

  public static MembersInjector<BabyVoicePlayListFragment> create(
      Provider<BabyVoiceManager> voiceManagerProvider, Provider<IAntsCameraManager> antsManagerProvider,
      Provider<DeviceManager> devicesManagerProvider) {
    return new BabyVoicePlayListFragment_MembersInjector(voiceManagerProvider, antsManagerProvider, devicesManagerProvider);
  }

  @Override
  public void injectMembers(BabyVoicePlayListFragment instance) {
    // Each provider's get runs once per injectMembers call, in the order voice manager, camera
    // manager, device manager. A provider that creates a new object on every get therefore gives
    // each fragment its own instance.
    injectVoiceManager(instance, voiceManagerProvider.get());
    injectAntsManager(instance, antsManagerProvider.get());
    injectDevicesManager(instance, devicesManagerProvider.get());
  }

  public static void injectVoiceManager(BabyVoicePlayListFragment instance,
      BabyVoiceManager voiceManager) {
    instance.voiceManager = voiceManager;
  }

  public static void injectAntsManager(BabyVoicePlayListFragment instance,
      IAntsCameraManager antsManager) {
    instance.antsManager = antsManager;
  }

  public static void injectDevicesManager(BabyVoicePlayListFragment instance,
      DeviceManager devicesManager) {
    instance.devicesManager = devicesManager;
  }
}
