/*
 * Static entry point: init stores the database and the current account info and builds the
 * BabyCamComponent from a new BabyCamModule plus the app component. The static fields stay null
 * until init runs.
 */
package com.syvolin.babycam;

import android.content.Context;

import com.syvolin.base.bean.UserInfo;
import com.syvolin.base.di.AppComponent;

public class BabyModuleManager {
    public static BabyCamComponent babyCamComponent;
    public static IBabyDataBase babyDataBase;
    public static UserInfo user;

    public static  void init(AppComponent appComponent ,IBabyDataBase babyDataBase,IAntsCameraManager antsCameraManager,Context context){
        new BabyHttp();
        BabyModuleManager.babyDataBase=babyDataBase;
        user=appComponent.getUserSettings().getAccountInfo();
        babyCamComponent= DaggerBabyCamComponent.builder().babyCamModule(new BabyCamModule(babyDataBase,antsCameraManager,context)).appComponent(appComponent).build();
    }
}
