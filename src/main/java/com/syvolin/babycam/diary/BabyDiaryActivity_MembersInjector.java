/*
 * Injects a BabyInfoManager and a DeviceManager into a BabyDiaryActivity. The stored providers are
 * queried only when injectMembers runs, and each result goes through a static inject method that
 * assigns one package-visible field on the activity.
 */
package com.syvolin.babycam.diary;

import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyDiaryActivity_MembersInjector
        implements MembersInjector<BabyDiaryActivity> {
    /**
     * Kept as a Provider rather than a value, so each injectMembers call asks for the dependency
     * again.
     */
    private final Provider<BabyInfoManager> babyInfoManagerProvider;

    private final Provider<DeviceManager> devicesManagerProvider;

    public BabyDiaryActivity_MembersInjector(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<DeviceManager> devicesManagerProvider) {
        this.babyInfoManagerProvider = babyInfoManagerProvider;
        this.devicesManagerProvider = devicesManagerProvider;
    }

    public static MembersInjector<BabyDiaryActivity> create(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<DeviceManager> devicesManagerProvider) {
        return new BabyDiaryActivity_MembersInjector(
                babyInfoManagerProvider, devicesManagerProvider);
    }

    /**
     * The info manager is assigned before the device manager. If the second get throws, the
     * activity is left half-injected.
     */
    @Override
    public void injectMembers(BabyDiaryActivity instance) {
  injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  injectDevicesManager(instance, devicesManagerProvider.get());
    }

    public static void injectBabyInfoManager(
            BabyDiaryActivity instance, BabyInfoManager babyInfoManager) {
        instance.babyInfoManager = babyInfoManager;
    }

    public static void injectDevicesManager(
            BabyDiaryActivity instance, DeviceManager devicesManager) {
        instance.devicesManager = devicesManager;
    }
}
