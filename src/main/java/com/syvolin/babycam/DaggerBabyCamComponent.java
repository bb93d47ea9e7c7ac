/*
 * Builds the baby camera object graph from a BabyCamModule and a parent AppComponent, then fills
 * the fields of activities, fragments, presenters and managers. Construction goes through Builder,
 * which requires both inputs. initialize then wraps the module's factories in DoubleCheck, so
 * BabyInfoManager, BabyVoiceManager, IAntsCameraManager and IBabyDataBase are each created at most
 * once per component and shared by every target. Each public inject overload delegates to a
 * private method that reads these cached providers or calls AppComponent's getters for
 * DeviceManager and UserSettings. It then assigns the results through the target's static
 * MembersInjector setters.
 */
package com.syvolin.babycam;

import com.syvolin.babycam.controller.BabyControllerPresenter;
import com.syvolin.babycam.controller.BabyControllerPresenter_MembersInjector;
import com.syvolin.babycam.diary.BabyDiaryActivity;
import com.syvolin.babycam.diary.BabyDiaryActivity_MembersInjector;
import com.syvolin.babycam.diary.BabyDiaryFragment;
import com.syvolin.babycam.diary.BabyDiaryFragment_MembersInjector;
import com.syvolin.babycam.mybaby.BabyDetailFragment;
import com.syvolin.babycam.mybaby.BabyDetailFragment_MembersInjector;
import com.syvolin.babycam.mybaby.BabyDeviceManageActivity;
import com.syvolin.babycam.mybaby.BabyDeviceManageActivity_MembersInjector;
import com.syvolin.babycam.voice.BabyVoiceListFragment;
import com.syvolin.babycam.voice.BabyVoiceListFragment_MembersInjector;
import com.syvolin.babycam.voice.BabyVoiceManager;
import com.syvolin.babycam.voice.BabyVoiceManager_MembersInjector;
import com.syvolin.babycam.voice.VoiceRecordingFragment;
import com.syvolin.babycam.voice.VoiceRecordingFragment_MembersInjector;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppComponent;

import dagger.internal.DoubleCheck;

import app.inject.Preconditions;

import javax.inject.Provider;

public final class DaggerBabyCamComponent implements BabyCamComponent {
  /**
   * Adapts AppComponent.getUserSettings to a Provider so module factories can take UserSettings as
   * a dependency. It is not wrapped in DoubleCheck, so each get asks AppComponent again.
   */
  private Provider<UserSettings> getUserDataSourceProvider;

  private Provider<IAntsCameraManager> provideAntsCameraManagerProvider;

  private Provider<IBabyDataBase> provideDataBaseProvider;

  private Provider<BabyInfoManager> provideBabyInfoManagerProvider;

  private Provider<BabyVoiceManager> provideBabyVoiceManagerProvider;

  /**
   * The injection methods use this to call getDeviceManager and getUserSettings on every
   * injection, rather than going through a stored provider.
   */
  private final AppComponent appComponent;

  private DaggerBabyCamComponent(BabyCamModule babyCamModuleParam,
      AppComponent appComponentParam) {
    this.appComponent = appComponentParam;
    // initialize has to run in the constructor so that every provider field is set before any
    // inject call reads it.
    initialize(babyCamModuleParam, appComponentParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. The UserSettings provider is created first because the info manager and
   * voice manager factories take it as an argument. The camera manager and database factories take
   * only the module.
   */
  private void initialize(final BabyCamModule babyCamModuleParam,
      final AppComponent appComponentParam) {
    this.getUserDataSourceProvider = new com_syvolin_base_di_AppComponent_getUserDataSource(appComponentParam);
    // DoubleCheck.provider memoizes the factory: the first get creates the BabyInfoManager, and
    // every later get from any injection target returns that same object.
    this.provideBabyInfoManagerProvider = DoubleCheck.provider(BabyCamModule_ProvideBabyInfoManagerFactory.create(babyCamModuleParam, getUserDataSourceProvider));
    this.provideBabyVoiceManagerProvider = DoubleCheck.provider(BabyCamModule_ProvideBabyVoiceManagerFactory.create(babyCamModuleParam, getUserDataSourceProvider));
    this.provideAntsCameraManagerProvider = DoubleCheck.provider(BabyCamModule_ProvideAntsCameraManagerFactory.create(babyCamModuleParam));
    this.provideDataBaseProvider = DoubleCheck.provider(BabyCamModule_ProvideDataBaseFactory.create(babyCamModuleParam));
  }

  /**
   * Each inject overload returns nothing; the private helper hands the instance back, but the
   * result is discarded here.
   */
  @Override
  public void inject(BabyControllerPresenter Target) {
    injectBabyControllerPresenter(Target);
  }

  @Override
  public void inject(BabyInfoEditPresenter babyInfoEditPresenter) {
    injectBabyInfoEditPresenter(babyInfoEditPresenter);
  }

  @Override
  public void inject(BabyDetailFragment mbabyDetailFragment) {
    injectBabyDetailFragment(mbabyDetailFragment);
  }

  @Override
  public void inject(BabyInfoListFragment babyInfoListFragment) {
    injectBabyInfoListFragment(babyInfoListFragment);
  }

  @Override
  public void inject(BabyVoiceListFragment voiceListFragment) {
    injectBabyVoiceListFragment(voiceListFragment);
  }

  @Override
  public void inject(BabyVoicePlayListFragment fragment) {
    injectBabyVoicePlayListFragment(fragment);
  }

  @Override
  public void inject(VoiceRecordingFragment voiceRecordingFragment) {
    injectVoiceRecordingFragment(voiceRecordingFragment);
  }

  @Override
  public void inject(BabyDeviceManageActivity instance) {
    injectBabyDeviceManageActivity(instance);
  }

  @Override
  public void inject(BabyInfoEditActivity instance) {
    injectBabyInfoEditActivity(instance);
  }

  @Override
  public void inject(BabyServiceActivity instance) {
    injectBabyServiceActivity(instance);
  }

  @Override
  public void inject(BabyInfoManager instance) {
    injectBabyInfoManager(instance);
  }

  @Override
  public void inject(BabyVoiceManager instance) {
    injectBabyVoiceManager(instance);
  }

  @Override
  public void inject(BabyReportFragment instance) {
    injectBabyReportFragment(instance);
  }

  @Override
  public void inject(BabyDiaryFragment instance) {
    injectBabyDiaryFragment(instance);
  }

  @Override
  public void inject(BabyDiaryActivity instance) {
    injectBabyDiaryActivity(instance);
  }

  @Override
  public void inject(BabyServiceIntroductionActivity instance) {
    injectBabyServiceIntroductionActivity(instance);
  }

  /**
   * Fills five fields. The three manager fields come from cached providers and are shared with
   * other targets, while DeviceManager and UserSettings are fetched from AppComponent on each
   * call.
   */
  private BabyControllerPresenter injectBabyControllerPresenter(
      BabyControllerPresenter instance) {
    BabyControllerPresenter_MembersInjector.injectBabyManager(instance, provideBabyInfoManagerProvider.get());
    BabyControllerPresenter_MembersInjector.injectVoiceManager(instance, provideBabyVoiceManagerProvider.get());
    BabyControllerPresenter_MembersInjector.injectAntsManager(instance, provideAntsCameraManagerProvider.get());
    // Each AppComponent result goes through Preconditions.requireNonNullWithMessage before
    // assignment; the message names the getter as a non-@Nullable component method.
    BabyControllerPresenter_MembersInjector.injectDevicesManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    BabyControllerPresenter_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Gets the same BabyInfoManager instance as the controller presenter and the other info-manager
   * targets of this component.
   */
  private BabyInfoEditPresenter injectBabyInfoEditPresenter(
      BabyInfoEditPresenter instance) {
    BabyInfoEditPresenter_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyInfoEditPresenter_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Receives both shared managers plus the shared camera manager, so changes made through them are
   * visible to every other target holding the same objects.
   */
  private BabyDetailFragment injectBabyDetailFragment(BabyDetailFragment instance) {
    BabyDetailFragment_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyDetailFragment_MembersInjector.injectBabyVoiceManager(instance, provideBabyVoiceManagerProvider.get());
    BabyDetailFragment_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    BabyDetailFragment_MembersInjector.injectAntsManager(instance, provideAntsCameraManagerProvider.get());
    return instance;
  }

  private BabyInfoListFragment injectBabyInfoListFragment(BabyInfoListFragment instance) {
    BabyInfoListFragment_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    return instance;
  }

  private BabyVoiceListFragment injectBabyVoiceListFragment(BabyVoiceListFragment instance) {
    BabyVoiceListFragment_MembersInjector.injectBabyVoiceManager(instance, provideBabyVoiceManagerProvider.get());
    return instance;
  }

  /**
   * Assigns the same three values BabyVoicePlayListFragment_MembersInjector would, but takes them
   * from this component's cached providers and AppComponent instead of from providers held by that
   * class.
   */
  private BabyVoicePlayListFragment injectBabyVoicePlayListFragment(
      BabyVoicePlayListFragment instance) {
    BabyVoicePlayListFragment_MembersInjector.injectVoiceManager(instance, provideBabyVoiceManagerProvider.get());
    BabyVoicePlayListFragment_MembersInjector.injectAntsManager(instance, provideAntsCameraManagerProvider.get());
    BabyVoicePlayListFragment_MembersInjector.injectDevicesManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private VoiceRecordingFragment injectVoiceRecordingFragment(VoiceRecordingFragment instance) {
    VoiceRecordingFragment_MembersInjector.injectBabyVoiceManager(instance, provideBabyVoiceManagerProvider.get());
    VoiceRecordingFragment_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private BabyDeviceManageActivity injectBabyDeviceManageActivity(
      BabyDeviceManageActivity instance) {
    BabyDeviceManageActivity_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyDeviceManageActivity_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    BabyDeviceManageActivity_MembersInjector.injectAntsManager(instance, provideAntsCameraManagerProvider.get());
    return instance;
  }

  private BabyInfoEditActivity injectBabyInfoEditActivity(BabyInfoEditActivity instance) {
    BabyInfoEditActivity_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    return instance;
  }

  private BabyServiceActivity injectBabyServiceActivity(BabyServiceActivity instance) {
    BabyServiceActivity_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyServiceActivity_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The database comes from the cached IBabyDataBase provider, so every BabyInfoManager and
   * BabyVoiceManager injected by one component shares one database object.
   */
  private BabyInfoManager injectBabyInfoManager(BabyInfoManager instance) {
    BabyInfoManager_MembersInjector.injectDatabase(instance, provideDataBaseProvider.get());
    BabyInfoManager_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    BabyInfoManager_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private BabyVoiceManager injectBabyVoiceManager(BabyVoiceManager instance) {
    BabyVoiceManager_MembersInjector.injectDatabase(instance, provideDataBaseProvider.get());
    BabyVoiceManager_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * The report fragment and the diary fragment below receive an identical set of dependencies: the
   * shared info manager, user settings and device manager.
   */
  private BabyReportFragment injectBabyReportFragment(BabyReportFragment instance) {
    BabyReportFragment_MembersInjector.injectMBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyReportFragment_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    BabyReportFragment_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private BabyDiaryFragment injectBabyDiaryFragment(BabyDiaryFragment instance) {
    BabyDiaryFragment_MembersInjector.injectMBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyDiaryFragment_MembersInjector.injectUserManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    BabyDiaryFragment_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private BabyDiaryActivity injectBabyDiaryActivity(BabyDiaryActivity instance) {
    BabyDiaryActivity_MembersInjector.injectBabyInfoManager(instance, provideBabyInfoManagerProvider.get());
    BabyDiaryActivity_MembersInjector.injectDevicesManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Needs only DeviceManager, which is read from AppComponent at each inject call.
   */
  private BabyServiceIntroductionActivity injectBabyServiceIntroductionActivity(
      BabyServiceIntroductionActivity instance) {
    BabyServiceIntroductionActivity_MembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(appComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Collects the two build inputs. Each setter rejects null immediately through
   * Preconditions.requireNonNull, and calling a setter again replaces the earlier value.
   */
  public static final class Builder {
    private BabyCamModule babyCamModule;

    private AppComponent appComponent;

    private Builder() {
    }

    public Builder babyCamModule(BabyCamModule babyCamModuleParam) {
      Preconditions.requireNonNull(babyCamModuleParam);
      this.babyCamModule = babyCamModuleParam;
      return this;
    }

    public Builder appComponent(AppComponent appComponentParam) {
      Preconditions.requireNonNull(appComponentParam);
      this.appComponent = appComponentParam;
      return this;
    }

    /**
     * checkSet on each field makes build refuse to construct if a setter was never called. Every
     * build creates a new component with its own DoubleCheck providers, so managers are not shared
     * across components.
     */
    public BabyCamComponent build() {
      Preconditions.checkSet(babyCamModule, BabyCamModule.class);
      Preconditions.checkSet(appComponent, AppComponent.class);
      return new DaggerBabyCamComponent(babyCamModule, appComponent);
    }
  }

  /**
   * Reads UserSettings from AppComponent on each get instead of once at construction, so the
   * lookup happens only when a factory asks for it.
   */
  private static class com_syvolin_base_di_AppComponent_getUserDataSource implements Provider<UserSettings> {
    private final AppComponent appComponent;

    com_syvolin_base_di_AppComponent_getUserDataSource(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public UserSettings get() {
      return Preconditions.requireNonNullWithMessage(appComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
