/*
 * Fills the five manager fields of a BabyControllerPresenter from Dagger providers. The
 * constructor or create stores one Provider per dependency. injectMembers then calls get on each
 * provider and passes the result to the matching static inject method, which writes one field on
 * the instance. The fields are assigned directly, so they must stay visible to this package. Each
 * provider is queried once per injectMembers call, so whether the presenter gets a shared object
 * or a fresh one depends on how that Provider is bound.
 */
package com.syvolin.babycam.controller;

import com.syvolin.babycam.BabyInfoManager;
import com.syvolin.babycam.IAntsCameraManager;
import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class BabyControllerPresenter_MembersInjector
        implements MembersInjector<BabyControllerPresenter> {
    /**
     * Providers are kept unevaluated. No dependency is fetched until injectMembers runs.
     */
    private final Provider<BabyInfoManager> babyManagerProvider;

    private final Provider<BabyVoiceManager> voiceManagerProvider;

    private final Provider<IAntsCameraManager> antsManagerProvider;

    private final Provider<DeviceManager> devicesManagerProvider;

    private final Provider<UserSettings> userManagerProvider;

    public BabyControllerPresenter_MembersInjector(
            Provider<BabyInfoManager> babyManagerProvider,
            Provider<BabyVoiceManager> voiceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider,
            Provider<DeviceManager> devicesManagerProvider,
            Provider<UserSettings> userManagerProvider) {
        this.babyManagerProvider = babyManagerProvider;
        this.voiceManagerProvider = voiceManagerProvider;
        this.antsManagerProvider = antsManagerProvider;
        this.devicesManagerProvider = devicesManagerProvider;
        this.userManagerProvider = userManagerProvider;
    }

    /**
     * Static factory that does the same as the constructor but returns the injector typed as the
     * MembersInjector interface.
     */
    public static MembersInjector<BabyControllerPresenter> create(
            Provider<BabyInfoManager> babyManagerProvider,
            Provider<BabyVoiceManager> voiceManagerProvider,
            Provider<IAntsCameraManager> antsManagerProvider,
            Provider<DeviceManager> devicesManagerProvider,
            Provider<UserSettings> userManagerProvider) {
        return new BabyControllerPresenter_MembersInjector(
                babyManagerProvider,
                voiceManagerProvider,
                antsManagerProvider,
                devicesManagerProvider,
                userManagerProvider);
    }

    /**
     * Fields are set in this fixed order. If any get call throws, the fields before it are already
     * assigned and the ones after it are left untouched.
     */
    @Override
    public void injectMembers(BabyControllerPresenter instance) {
  injectBabyManager(instance, babyManagerProvider.get());
  injectVoiceManager(instance, voiceManagerProvider.get());
  injectAntsManager(instance, antsManagerProvider.get());
  injectDevicesManager(instance, devicesManagerProvider.get());
  injectUserManager(instance, userManagerProvider.get());
    }

    /**
     * Static, so a caller that already holds a value can set this one field without building an
     * injector. There is no null check, so null is stored as given.
     */
    public static void injectBabyManager(
            BabyControllerPresenter instance, BabyInfoManager babyManager) {
        instance.babyManager = babyManager;
    }

    public static void injectVoiceManager(
            BabyControllerPresenter instance, BabyVoiceManager voiceManager) {
        instance.voiceManager = voiceManager;
    }

    public static void injectAntsManager(
            BabyControllerPresenter instance, IAntsCameraManager antsManager) {
        instance.antsManager = antsManager;
    }

    public static void injectDevicesManager(
            BabyControllerPresenter instance, DeviceManager devicesManager) {
        instance.devicesManager = devicesManager;
    }

    public static void injectUserManager(
            BabyControllerPresenter instance, UserSettings userManager) {
        instance.userManager = userManager;
    }
}
