/*
 * Lists the injection entry points for the player module's screens, view models and players, plus
 * a Factory that builds the component from the app's AppComponent. Each inject method takes one
 * object whose @Inject fields are to be filled. For example, CloudPlaybackViewModel calls
 * injectCloudViewModel in its init block before it reads those fields. PlayerHolder.init creates
 * the component through PlayerInjector.factory() and stores it.
 */
package com.syvolin.yiplayer

import com.syvolin.base.di.AppComponent
import com.syvolin.yiplayer.ui.CloudVideoFragment2
import com.syvolin.yiplayer.ui.DevicePickFragment
import com.syvolin.yiplayer.ui.DoorbellTalkActivity
import com.syvolin.yiplayer.ui.DoorbellTalkFragment
import com.syvolin.yiplayer.ui.MultiPlayerFragment
import com.syvolin.yiplayer.ui.MutiPlayerActivity
import com.syvolin.yiplayer.ui.PinCodeFragment
import com.syvolin.yiplayer.ui.PlaybackFragment
import com.syvolin.yiplayer.ui.PlayerFragment
import com.syvolin.yiplayer.ui.PlayerMessageFragment
import com.syvolin.yiplayer.ui.ResponseMessageDialog
import com.syvolin.yiplayer.ui.SdcardFragment
import com.syvolin.yiplayer.ui.SinglePlayerFragment
import com.syvolin.yiplayer.viewmodel.CloudPlaybackViewModel
import com.syvolin.yiplayer.viewmodel.PlayViewModel

/**
 * The method names do not follow their parameter types (injectRecordViewModel takes a
 * PlayViewModel, injectPlayerDialog an HlsPlayer), so choose a method by the type it accepts.
 */
interface PlayerComponent {

    fun injectRecordViewModel(playViewModel: PlayViewModel);
    fun injectVideoControl(multiPlayerFragment: MultiPlayerFragment)
    fun injectCloudViewModel(cloudPlaybackViewModel: CloudPlaybackViewModel)
    fun injectPlayerController(responseMessageDialog: ResponseMessageDialog)
    fun injectPlaybackPanel(pinCodeFragment: PinCodeFragment)
    fun injectVideoList(devicePickFragment: DevicePickFragment)
    fun injectCloudVideo(cloudVideoFragment2: CloudVideoFragment2)
    fun injectPlayerScreen(singlePlayerFragment: SinglePlayerFragment)
    fun injectMultiPlayer(mutiPlayerActivity: MutiPlayerActivity)
    fun injectPlayerDialog(hlsPlayer: HlsPlayer)
    fun injectDeviceSelector(p2PPlayer: P2PPlayer)
    fun injectAlarmView(playbackFragment: PlaybackFragment)
    fun injectDoorbellTalk(doorbellTalkActivity: DoorbellTalkActivity)
    fun injectPlaybackView(sdcardFragment: SdcardFragment)
    fun injectToolbar(doorbellTalkFragment: DoorbellTalkFragment)
    fun injectMessage(playerMessageFragment: PlayerMessageFragment)
    fun injectPlayerFragment(playerFragment: PlayerFragment)
    interface Factory {
        fun createComponent(appComponent: AppComponent): PlayerComponent
    }

}
