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

interface PlayerComponent {

    fun injectRecordViewModel(playViewModel: PlayViewModel);
    fun injectVideoControl(multiPlayerView: MultiPlayerFragment)
    fun injectCloudViewModel(viewModel: CloudPlaybackViewModel)
    fun injectPlayerController(recordMenuView: ResponseMessageDialog)
    fun injectPlaybackPanel(recordListView: PinCodeFragment)
    fun injectVideoList(videoListView: DevicePickFragment)
    fun injectCloudVideo(videoView: CloudVideoFragment2)
    fun injectPlayerScreen(playerView: SinglePlayerFragment)
    fun injectMultiPlayer(playerView: MutiPlayerActivity)
    fun injectPlayerDialog(playerView: HlsPlayer)
    fun injectDeviceSelector(playerView: P2PPlayer)
    fun injectAlarmView(playerView: PlaybackFragment)
    fun injectDoorbellTalk(playerView: DoorbellTalkActivity)
    fun injectPlaybackView(playerView: SdcardFragment)
    fun injectToolbar(playerView: DoorbellTalkFragment)
    fun injectMessage(playerView: PlayerMessageFragment)
    fun injectPlayerFragment(playerView: PlayerFragment)
    /**
     * Builds the component from the app-wide AppComponent; PlayerHolder.init gets it through
     * PlayerInjector.
     */
    interface Factory {
        fun createComponent(mAppComponent: AppComponent): PlayerComponent
    }

}
