/*
 * Fills the player module's fragments, activities, players and view models with dependencies taken
 * from an AppComponent, implementing PlayerComponent. Callers get an instance through
 * factory().createComponent(appComponent). Each public inject method forwards to one private
 * helper. That helper asks appComponent for deviceManager(), userSettings(), deviceBuilder() or
 * httpEngine() at call time and passes each result through
 * Preconditions.requireNonNullWithMessage. It then hands the result to a static members-injector
 * method that stores it on the target. Nothing is cached here, so every injection queries the
 * AppComponent again.
 */
package com.syvolin.yiplayer;

import com.syvolin.base.di.AppComponent;
import com.syvolin.yiplayer.ui.CloudVideoFragment2;
import com.syvolin.yiplayer.ui.CloudVideoFragment2Injector;
import com.syvolin.yiplayer.ui.DevicePickFragment;
import com.syvolin.yiplayer.ui.DoorbellTalkActivity;
import com.syvolin.yiplayer.ui.DoorbellTalkActivityInjector;
import com.syvolin.yiplayer.ui.DoorbellTalkFragment;
import com.syvolin.yiplayer.ui.DoorbellTalkFragmentInjector;
import com.syvolin.yiplayer.ui.ItemFragmentMembersInjector;
import com.syvolin.yiplayer.ui.MultiPlayerFragment;
import com.syvolin.yiplayer.ui.MultiPlayerFragmentInjector;
import com.syvolin.yiplayer.ui.MutiPlayerActivity;
import com.syvolin.yiplayer.ui.MutiPlayerActivityInjector;
import com.syvolin.yiplayer.ui.PinCodeFragment;
import com.syvolin.yiplayer.ui.PinCodeFragmentInjector;
import com.syvolin.yiplayer.ui.PlaybackControllerMembersInjector;
import com.syvolin.yiplayer.ui.PlaybackFragment;
import com.syvolin.yiplayer.ui.PlayerFragment;
import com.syvolin.yiplayer.ui.PlayerFragmentMembersInjector;
import com.syvolin.yiplayer.ui.PlayerMessageFragment;
import com.syvolin.yiplayer.ui.PlayerMessageFragmentMembersInjector;
import com.syvolin.yiplayer.ui.ResponseMessageDialog;
import com.syvolin.yiplayer.ui.ScreenFragmentMembersInjector;
import com.syvolin.yiplayer.ui.SdcardFragment;
import com.syvolin.yiplayer.ui.SettingsFragmentMembersInjector;
import com.syvolin.yiplayer.ui.SinglePlayerFragment;
import com.syvolin.yiplayer.ui.ViewFragmentMembersInjector;
import com.syvolin.yiplayer.viewmodel.CloudPlaybackViewModel;
import com.syvolin.yiplayer.viewmodel.CloudPlaybackViewModelInjector;
import com.syvolin.yiplayer.viewmodel.PlayViewModel;
import com.syvolin.yiplayer.viewmodel.PlayViewModelInjector;

import app.inject.Preconditions;

public final class PlayerInjector implements PlayerComponent {
  /**
   * The only state: the application-level component that every provided value comes from. It is
   * set once in the constructor.
   */
  private final AppComponent appComponent;

  /**
   * Private, so construction goes through ComponentFactory, which checks the argument first.
   */
  private PlayerInjector(AppComponent appComponentParam) {
    this.appComponent = appComponentParam;
  }

  /**
   * Every helper returns the instance it received, and the public methods ignore that return
   * value. SdcardFragment needs only the deviceManager() value, set as its config.
   */
  private SdcardFragment injectSdcardFragment(SdcardFragment instance) {
    ItemFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * DevicePickFragment takes userSettings() as its account and deviceManager() as its config, both
   * through ViewFragmentMembersInjector.
   */
  private DevicePickFragment injectDevicePickFragment(DevicePickFragment instance) {
    ViewFragmentMembersInjector.injectAccount(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    ViewFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * SinglePlayerFragment takes deviceManager() as its config and deviceBuilder() as its device,
   * through SettingsFragmentMembersInjector.
   */
  private SinglePlayerFragment injectSinglePlayerFragment(SinglePlayerFragment instance) {
    SettingsFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    SettingsFragmentMembersInjector.injectDevice(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * PlaybackFragment is one of the targets that uses all three common providers: userSettings() as
   * account, deviceManager() as config and deviceBuilder() as device.
   */
  private PlaybackFragment injectPlaybackFragment(PlaybackFragment instance) {
    PlaybackControllerMembersInjector.injectAccount(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    PlaybackControllerMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    PlaybackControllerMembersInjector.injectDevice(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * PlayerMessageFragment takes userSettings() as its account and deviceManager() as its config.
   */
  private PlayerMessageFragment injectPlayerMessageFragment(PlayerMessageFragment instance) {
    PlayerMessageFragmentMembersInjector.injectAccount(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    PlayerMessageFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Named with a suffix because a private injectPlayerFragment(PlayerFragment) would clash with
   * the public override that has the same signature. It sets config, then account, then device.
   */
  private PlayerFragment injectPlayerFragment2(PlayerFragment instance) {
    PlayerFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    PlayerFragmentMembersInjector.injectAccount(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    PlayerFragmentMembersInjector.injectDevice(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * PinCodeFragmentInjector.injectUserInfo receives deviceManager(), not userSettings(). Check the
   * provider, not the injector method's name, when changing this.
   */
  private PinCodeFragment injectPinCodeFragment(PinCodeFragment instance) {
    PinCodeFragmentInjector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Through PlayerMembersInjector, userSettings() ends up in HlsPlayer.regionInfo and
   * deviceManager() in HlsPlayer.deviceProvider.
   */
  private HlsPlayer injectHlsPlayer(HlsPlayer instance) {
    PlayerMembersInjector.injectFrameInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    PlayerMembersInjector.injectBaseInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The only helper that uses httpEngine(). Through ViewMembersInjector it lands in
   * P2PPlayer.serverConfig, and userSettings() lands in P2PPlayer.deviceSettings.
   */
  private P2PPlayer injectP2PPlayer(P2PPlayer instance) {
    ViewMembersInjector.injectResourceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.httpEngine(), "Cannot return null from a non-@Nullable component method"));
    ViewMembersInjector.injectFrameInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * ResponseMessageDialog takes userSettings() as its account and deviceManager() as its config,
   * through ScreenFragmentMembersInjector.
   */
  private ResponseMessageDialog injectResponseMessageDialog(ResponseMessageDialog instance) {
    ScreenFragmentMembersInjector.injectAccount(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    ScreenFragmentMembersInjector.injectConfig(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * PlayViewModel needs only the deviceManager() value.
   */
  private PlayViewModel injectPlayViewModel(PlayViewModel instance) {
    PlayViewModelInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * As with PinCodeFragment, injectUserInfo here receives deviceManager().
   */
  private DoorbellTalkFragment injectDoorbellTalkFragment(DoorbellTalkFragment instance) {
    DoorbellTalkFragmentInjector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The injector method names do not follow the providers: injectDeviceInfo gets userSettings(),
   * injectUserInfo gets deviceManager() and injectCloudInfo gets deviceBuilder().
   */
  private MultiPlayerFragment injectMultiPlayerFragment(MultiPlayerFragment instance) {
    MultiPlayerFragmentInjector.injectDeviceInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    MultiPlayerFragmentInjector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    MultiPlayerFragmentInjector.injectCloudInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Same single dependency as DoorbellTalkFragment: deviceManager() is passed to injectUserInfo.
   */
  private DoorbellTalkActivity injectDoorbellTalkActivity(DoorbellTalkActivity instance) {
    DoorbellTalkActivityInjector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Same provider-to-method mapping as MultiPlayerFragment, applied to MutiPlayerActivity.
   */
  private MutiPlayerActivity injectMultiPlayerActivity(MutiPlayerActivity instance) {
    MutiPlayerActivityInjector.injectDeviceInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    MutiPlayerActivityInjector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    MutiPlayerActivityInjector.injectCloudInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Same three providers as the multi-player targets, but called in a different order: cloud info,
   * user info, device info.
   */
  private CloudVideoFragment2 injectCloudVideoFragment(CloudVideoFragment2 instance) {
    CloudVideoFragment2Injector.injectCloudInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragment2Injector.injectUserInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragment2Injector.injectDeviceInfo(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * CloudPlaybackViewModel takes userSettings() and deviceManager() under methods whose names
   * match the providers.
   */
  private CloudPlaybackViewModel injectCloudPlaybackViewModel(CloudPlaybackViewModel instance) {
    CloudPlaybackViewModelInjector.injectUserSettings(instance, Preconditions.requireNonNullWithMessage(appComponent.userSettings(), "Cannot return null from a non-@Nullable component method"));
    CloudPlaybackViewModelInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.deviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Each call returns a new ComponentFactory, and each createComponent call on it builds a
   * separate PlayerInjector.
   */
  public static Factory factory() {
    return new ComponentFactory();
  }

  /**
   * The PlayerComponent method names do not say which type they fill; the parameter type does. For
   * example, injectDeviceSelector fills a P2PPlayer.
   */
  @Override
  public void injectDeviceSelector(P2PPlayer p2PPlayer) {
    injectP2PPlayer(p2PPlayer);
  }

  @Override
  public void injectMessage(PlayerMessageFragment playerMessageFragment) {
    injectPlayerMessageFragment(playerMessageFragment);
  }

  @Override
  public void injectVideoList(DevicePickFragment devicePickFragment) {
    injectDevicePickFragment(devicePickFragment);
  }

  @Override
  public void injectVideoControl(MultiPlayerFragment multiPlayerFragment) {
    injectMultiPlayerFragment(multiPlayerFragment);
  }

  /**
   * injectPlaybackPanel fills a PinCodeFragment.
   */
  @Override
  public void injectPlaybackPanel(PinCodeFragment pinCodeFragment) {
    injectPinCodeFragment(pinCodeFragment);
  }

  @Override
  public void injectPlayerScreen(SinglePlayerFragment singlePlayerFragment) {
    injectSinglePlayerFragment(singlePlayerFragment);
  }

  @Override
  public void injectMultiPlayer(MutiPlayerActivity mutiPlayerActivity) {
    injectMultiPlayerActivity(mutiPlayerActivity);
  }

  /**
   * injectPlayerDialog fills an HlsPlayer.
   */
  @Override
  public void injectPlayerDialog(HlsPlayer hlsPlayer) {
    injectHlsPlayer(hlsPlayer);
  }

  @Override
  public void injectRecordViewModel(PlayViewModel playViewModel) {
    injectPlayViewModel(playViewModel);
  }

  /**
   * injectPlayerController fills a ResponseMessageDialog.
   */
  @Override
  public void injectPlayerController(ResponseMessageDialog responseMessageDialog) {
    injectResponseMessageDialog(responseMessageDialog);
  }

  /**
   * injectPlaybackView fills an SdcardFragment, not PlaybackFragment, which goes through
   * injectAlarmView below.
   */
  @Override
  public void injectPlaybackView(SdcardFragment sdcardFragment) {
    injectSdcardFragment(sdcardFragment);
  }

  @Override
  public void injectPlayerFragment(PlayerFragment playerFragment) {
    injectPlayerFragment2(playerFragment);
  }

  @Override
  public void injectAlarmView(PlaybackFragment playbackFragment) {
    injectPlaybackFragment(playbackFragment);
  }

  @Override
  public void injectDoorbellTalk(DoorbellTalkActivity doorbellTalkActivity) {
    injectDoorbellTalkActivity(doorbellTalkActivity);
  }

  /**
   * injectToolbar fills a DoorbellTalkFragment.
   */
  @Override
  public void injectToolbar(DoorbellTalkFragment doorbellTalkFragment) {
    injectDoorbellTalkFragment(doorbellTalkFragment);
  }

  @Override
  public void injectCloudVideo(CloudVideoFragment2 cloudVideoFragment2) {
    injectCloudVideoFragment(cloudVideoFragment2);
  }

  @Override
  public void injectCloudViewModel(CloudPlaybackViewModel cloudPlaybackViewModel) {
    injectCloudPlaybackViewModel(cloudPlaybackViewModel);
  }

  /**
   * Holds no state of its own. It exists to satisfy the Factory interface returned by factory().
   */
  private static final class ComponentFactory implements Factory {
    @Override
    public PlayerComponent createComponent(AppComponent appComponent) {
      // The AppComponent goes through Preconditions.requireNonNull before the constructor stores
      // it, since every later provider call depends on it.
      return new PlayerInjector(Preconditions.requireNonNull(appComponent));
    }
  }
}
