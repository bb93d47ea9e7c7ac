/*
 * Serves the database, the camera manager and per-user managers to the dependency graph, and each
 * BabyCamModule_Provide...Factory calls one of its methods. The database and camera manager are
 * the objects passed to the constructor, returned unchanged on every call. BabyInfoManager and
 * BabyVoiceManager come from their companion instance(...) keyed by the user id in UserSettings'
 * account info, and UserManager is built anew around the given settings.
 */
package com.syvolin.babycam;

import android.content.Context;

import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.base.bean.UserSettings;

import java.lang.ref.WeakReference;

public class BabyCamModule {
    /**
     * Held weakly, so the module does not by itself keep the context from being collected.
     */
    private WeakReference<Context> context;
    private IBabyDataBase dataBase;
    private IAntsCameraManager antsCameraManager;
    public BabyCamModule(IBabyDataBase provide, IAntsCameraManager iAntsCameraManager, Context context) {
        this.dataBase = provide;
        this.antsCameraManager = iAntsCameraManager;
        this.context = new WeakReference<Context>(context);
    }
    @BabyCamScope
    public IAntsCameraManager provideAntsCameraManager() {
        return antsCameraManager;
    }
    @BabyCamScope
    public BabyInfoManager provideBabyInfoManager(UserSettings userManager) {
        return BabyInfoManager.Companion.instance(userManager.getAccountInfo().getUserId());
    }
    @BabyCamScope
    public BabyVoiceManager provideBabyVoiceManager(UserSettings userManager) {
        return BabyVoiceManager.Companion.instance(userManager.getAccountInfo().getUserId());
    }

    @BabyCamScope
    public IBabyDataBase provideDataBase() {
        return dataBase;
    }

    @BabyCamScope
    public UserManager provideUserManager(UserSettings userSettings) {
        return new UserManager(userSettings);
    }

}
