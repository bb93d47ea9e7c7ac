/*
 * Groups the baby module's member injection in one graph: bindings come from BabyCamModule and
 * from what AppComponent exposes, and those marked BabyCamScope are shared by every target
 * injected through the same component instance.
 */
package com.syvolin.babycam

import com.syvolin.babycam.controller.BabyControllerPresenter
import com.syvolin.babycam.diary.BabyDiaryActivity
import com.syvolin.babycam.diary.BabyDiaryFragment
import com.syvolin.babycam.mybaby.BabyDetailFragment
import com.syvolin.babycam.mybaby.BabyDeviceManageActivity
import com.syvolin.babycam.voice.BabyVoiceListFragment
import com.syvolin.babycam.voice.BabyVoiceManager
import com.syvolin.babycam.voice.VoiceRecordingFragment
import com.syvolin.base.di.AppComponent
import dagger.Component

/**
 * Dagger component of the baby-cam module, built by BabyModuleManager.init from the app-wide
 * AppComponent and a BabyCamModule. It injects the baby screens, presenters and managers.
 */
@BabyCamScope
@Component(dependencies = [AppComponent::class], modules = [BabyCamModule::class])
interface BabyCamComponent {
    /**
     * Each overload fills the injected members of exactly that class, and a target calls it with
     * itself, as BabyDeviceManageActivity does with inject(this). Dagger needs one overload per
     * concrete class, since a subclass passed here would get only the declared type's fields.
     */
    fun inject(target: BabyControllerPresenter)
    fun inject(babyInfoEditPresenter: BabyInfoEditPresenter)
    fun inject(babyDetailFragment: BabyDetailFragment)
    fun inject(babyInfoListFragment: BabyInfoListFragment)
    fun inject(voiceListFragment: BabyVoiceListFragment)
    fun inject(fragment: BabyVoicePlayListFragment)
    fun inject(voiceRecordingFragment: VoiceRecordingFragment)
    fun inject(instance: BabyDeviceManageActivity)
    fun inject(instance: BabyInfoEditActivity)
    fun inject(instance: BabyServiceActivity)
    fun inject(instance: BabyInfoManager)
    fun inject(instance: BabyVoiceManager)
    fun inject(instance: BabyReportFragment)
    fun inject(instance: BabyDiaryFragment)
    fun inject(instance: BabyDiaryActivity)
    fun inject(instance: BabyServiceIntroductionActivity)
}
