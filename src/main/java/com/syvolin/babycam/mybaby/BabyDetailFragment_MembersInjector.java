/*
 * Supplies a BabyDetailFragment with its info, voice, device and camera managers. The constructor
 * or create captures four providers. injectMembers calls get on each, in declaration order, and
 * routes every value through a static inject method that assigns one package-visible field. The
 * fragment therefore depends on all four fields being set before use, which holds only after
 * injectMembers has finished without a provider throwing.
 */
package com.syvolin.babycam.mybaby;

import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.IAntsCameraManager;
import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.base.bean.DeviceManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyDetailFragment_MembersInjector
        implements MembersInjector<BabyDetailFragment> {
    private final Provider<BabyInfoManager> babyInfoManagerProvider;

    private final Provider<BabyVoiceManager> babyVoiceManagerProvider;

    private final Provider<DeviceManager> deviceManagerProvider;

    private final Provider<IAntsCameraManager> antsManagerProvider;

    /**
     * Parameter order is info, voice, device, camera. create forwards its arguments in that same
     * order.
     */
    public BabyDetailFragment_MembersInjector(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<BabyVoiceManager> babyVoiceManagerProvider,
            Provider<DeviceManager> deviceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider) {
        this.babyInfoManagerProvider = babyInfoManagerProvider;
        this.babyVoiceManagerProvider = babyVoiceManagerProvider;
        this.deviceManagerProvider = deviceManagerProvider;
        this.antsManagerProvider = antsManagerProvider;
    }

    public static MembersInjector<BabyDetailFragment> create(
            Provider<BabyInfoManager> babyInfoManagerProvider,
            Provider<BabyVoiceManager> babyVoiceManagerProvider,
            Provider<DeviceManager> deviceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider) {
        return new BabyDetailFragment_MembersInjector(
                babyInfoManagerProvider,
                babyVoiceManagerProvider,
                deviceManagerProvider,
                antsManagerProvider);
    }

    /**
     * Each provider is asked exactly once per call, so calling injectMembers again replaces every
     * field with whatever the providers return at that moment.
     */
    @Override
    public void injectMembers(BabyDetailFragment instance) {
  injectBabyInfoManager(instance, babyInfoManagerProvider.get());
  injectBabyVoiceManager(instance, babyVoiceManagerProvider.get());
  injectDeviceManager(instance, deviceManagerProvider.get());
  injectAntsManager(instance, antsManagerProvider.get());
    }

    public static void injectBabyInfoManager(
            BabyDetailFragment instance, BabyInfoManager babyInfoManager) {
        instance.babyInfoManager = babyInfoManager;
    }

    public static void injectBabyVoiceManager(
            BabyDetailFragment instance, BabyVoiceManager babyVoiceManager) {
        instance.babyVoiceManager = babyVoiceManager;
    }

    public static void injectDeviceManager(
            BabyDetailFragment instance, DeviceManager deviceManager) {
        instance.deviceManager = deviceManager;
    }

    /**
     * Assigns the camera manager without checking it, so a null argument leaves the fragment's
     * field null.
     */
    public static void injectAntsManager(
            BabyDetailFragment instance, IAntsCameraManager antsManager) {
        instance.antsManager = antsManager;
    }
}
