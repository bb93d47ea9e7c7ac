/*
 * Injects a BabyInfoManager, a DeviceManager and an IAntsCameraManager into a
 * BabyDeviceManageActivity. Providers are stored at construction and resolved only inside
 * injectMembers. Each resolved value is handed to a static inject method that writes a single
 * package-visible field on the activity. The static methods can also be called on their own to set
 * one dependency.
 */
package com.syvolin.babycam.mybaby;

import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.IAntsCameraManager;
import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyDeviceManageActivity_MembersInjector
        implements MembersInjector<BabyDeviceManageActivity> {
    private final Provider<BabyInfoManager> babyInfoManagerProvider;

    private final Provider<DeviceManager> deviceManagerProvider;

    private final Provider<IAntsCameraManager> antsManagerProvider;

    public BabyDeviceManageActivity_MembersInjector(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<DeviceManager> deviceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider) {
        this.babyInfoManagerProvider = babyInfoManagerProvider;
        this.deviceManagerProvider = deviceManagerProvider;
        this.antsManagerProvider = antsManagerProvider;
    }

    public static MembersInjector<BabyDeviceManageActivity> create(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<DeviceManager> deviceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider) {
        return new BabyDeviceManageActivity_MembersInjector(
                babyInfoManagerProvider, deviceManagerProvider, antsManagerProvider);
    }

    /**
     * Resolves the three providers in the order info, device, camera. If one of them throws, the
     * fields already written stay set and the remaining ones keep their previous values.
     */
    @Override
    public void injectMembers(BabyDeviceManageActivity instance) {
  injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  injectDeviceManager(instance, deviceManagerProvider.get());
  injectAntsManager(instance, antsManagerProvider.get());
    }

    /**
     * Plain field assignment with no validation. A second call simply overwrites the earlier
     * value.
     */
    public static void injectBabyInfoManager(
            BabyDeviceManageActivity instance, BabyInfoManager babyInfoManager) {
        instance.babyInfoManager = babyInfoManager;
    }

    public static void injectDeviceManager(
            BabyDeviceManageActivity instance, DeviceManager deviceManager) {
        instance.deviceManager = deviceManager;
    }

    public static void injectAntsManager(
            BabyDeviceManageActivity instance, IAntsCameraManager antsManager) {
        instance.antsManager = antsManager;
    }
}
