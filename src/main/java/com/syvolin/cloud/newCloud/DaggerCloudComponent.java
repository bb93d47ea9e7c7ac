/*
 * Wires the cloud feature's dependencies on top of an AppComponent. Builder.create pairs a fresh
 * CloudModule with the given AppComponent, and initialize sets up the providers. CloudModule
 * supplies two objects, the CloudImageManager and the CloudRepository; each is built on its first
 * request and reused for the life of this component. Every other injected value is fetched from
 * AppComponent at the moment of the injection call and null-checked. Each public inject method
 * forwards to a private helper that calls static setters for one target type.
 */
package com.syvolin.cloud.newCloud;

import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppComponent;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.device.ModelMembersInjector;
import com.syvolin.cloud.device.Session;
import com.syvolin.cloud.newCloud.activity.CloudActivityMembersInjector;
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivity;
import com.syvolin.cloud.newCloud.activity.CloudImageIndexActivityMembersInjector;
import com.syvolin.cloud.newCloud.activity.CloudManageFragment;
import com.syvolin.cloud.newCloud.activity.CloudManagementServiceManageActivity;
import com.syvolin.cloud.newCloud.activity.CloudManagementServiceManageActivityMembersInjector;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivity;
import com.syvolin.cloud.newCloud.activity.CloudVideoActivityMembersInjector;
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivity;
import com.syvolin.cloud.newCloud.activity.CloudVideoDownloadActivityMembersInjector;
import com.syvolin.cloud.newCloud.devicecloud.CloudPresenterHelper;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository;
import com.syvolin.cloud.newCloud.download.CloudApiInjector;
import com.syvolin.cloud.newCloud.download.CloudApiManager;
import com.syvolin.cloud.newCloud.download.CloudImageManager;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.download.ViewInjector;
import com.syvolin.cloud.newCloud.fragment.CloudMyFragment;
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragment;
import com.syvolin.cloud.newCloud.fragment.CloudVideoFragmentMembersInjector;
import com.syvolin.cloud.newCloud.fragment.PresenterMembersInjector;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;
import com.syvolin.cloud.newCloud.pay.PayResultActivity;
import com.syvolin.cloud.newCloud.pay.PayResultActivityInjector;
import dagger.internal.DoubleCheck;
import app.inject.Preconditions;
import javax.inject.Provider;

public final class DaggerCloudComponent implements CloudComponent {
  /**
   * Source of DeviceManager, UserSettings, HttpEngine, AppParams, AppKey, DeviceBuilder and
   * ServerInfo; the helpers call its getters on every injection instead of keeping the results.
   */
  private final AppComponent baseComponent;

  /**
   * Uncached wrapper over AppComponent; in this class it is read only by CloudServiceFactory.
   */
  private Provider<UserSettings> userSettingsProvider;

  private Provider<DeviceManager> deviceManagerProvider;

  /**
   * Caching provider for the CloudImageManager. It is shared by getCloudSession,
   * CloudImageIndexActivity and CloudVideoFragment.
   */
  private Provider<CloudImageManager> serviceTaskProvider;

  /**
   * Read only through CloudInteractorFactory, so the HttpEngine is fetched once, when the
   * repository is first built.
   */
  private Provider<HttpEngine> handlerProvider;

  /**
   * Caching provider for the one CloudRepository that goes to CloudApiManager,
   * CloudManagementServiceManageActivity, CloudManager, CloudMyFragment, CloudVideoFragment,
   * PayResultActivity and Session.
   */
  private Provider<CloudRepository> interactorProvider;

  /**
   * Private, so instances come only through builder().create. The field is set before initialize,
   * though initialize reads the parameter, not the field.
   */
  private DaggerCloudComponent(CloudModule cloudModuleParam, AppComponent baseComponentParam) {
    this.baseComponent = baseComponentParam;
    initialize(cloudModuleParam, baseComponentParam);
  }

  /**
   * Each create call on the returned factory yields an independent component with its own cached
   * session and repository.
   */
  public static CloudComponent.CloudComponentFactory builder() {
    return new Builder();
  }

  // The module-provided session and repository are created once and shared.
  @SuppressWarnings("unchecked")
  private void initialize(final CloudModule cloudModuleParam,
      final AppComponent baseComponentParam) {
    this.userSettingsProvider = new UserSettingsProvider(baseComponentParam);
    this.deviceManagerProvider = new DeviceManagerProvider(baseComponentParam);
    // Must follow the two assignments above, because CloudServiceFactory keeps the provider
    // references it is given; null fields would fail only later, on get(). The factories implement
    // raw Provider, so storing the DoubleCheck result in typed fields is an unchecked conversion,
    // which the annotation silences.
    this.serviceTaskProvider = DoubleCheck.provider(CloudServiceFactory.create(cloudModuleParam, userSettingsProvider, deviceManagerProvider));
    this.handlerProvider = new HandlerProvider(baseComponentParam);
    // Same ordering rule: handlerProvider must already be set when the factory captures it.
    this.interactorProvider = DoubleCheck.provider(CloudInteractorFactory.create(cloudModuleParam, handlerProvider));
  }

  /**
   * The first call of any helper that reads interactorProvider builds the repository, using
   * whatever HttpEngine AppComponent returns at that moment; later changes in AppComponent do not
   * reach it.
   */
  private CloudApiManager injectCloudApiManager(CloudApiManager instance) {
    CloudApiInjector.injectCloudApi(instance, interactorProvider.get());
    return instance;
  }

  private DeviceCloudRepository injectDeviceCloudRepository(DeviceCloudRepository instance) {
    // Only the DeviceManager is set, so this helper never builds either cached object.
    CloudPresenterHelper.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudImageIndexActivity injectCloudImageIndexActivity(CloudImageIndexActivity instance) {
    CloudImageIndexActivityMembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    CloudImageIndexActivityMembersInjector.injectUserSettings(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    // The first call builds the CloudImageManager from the UserSettings and DeviceManager that
    // AppComponent returns at that moment.
    CloudImageIndexActivityMembersInjector.injectImageRepository(instance, serviceTaskProvider.get());
    return instance;
  }

  private CloudManageFragment injectCloudManageFragment(CloudManageFragment instance) {
    // Setters receive values by type, not by their names: injectAccountHolder gets the HttpEngine,
    // injectAnalytics the DeviceBuilder value, and injectSessionHolder the UserSettings.
    CloudActivityMembersInjector.injectAccountHolder(instance, Preconditions.requireNonNullWithMessage(baseComponent.getHttpEngine(), "Cannot return null from a non-@Nullable component method"));
    CloudActivityMembersInjector.injectAnalytics(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    CloudActivityMembersInjector.injectSessionHolder(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudManagementServiceManageActivity injectCloudManagementServiceManageActivity(
      CloudManagementServiceManageActivity instance) {
    // The shared CloudRepository is the only value set, through injectKField.
    CloudManagementServiceManageActivityMembersInjector.injectKField(instance, interactorProvider.get());
    return instance;
  }

  private CloudManager injectCloudManager(CloudManager instance) {
    // Only cloudService receives the shared CloudRepository. Every other value is read from
    // AppComponent at the time of this call.
    ViewInjector.injectCloudService(instance, interactorProvider.get());
    ViewInjector.injectHttpEngine(instance, Preconditions.requireNonNullWithMessage(baseComponent.getHttpEngine(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectAppParams(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppParams(), "Cannot return null from a non-@Nullable component method"));
    // injectPlatform receives the AppKey value and injectYiStatistic the DeviceBuilder value.
    ViewInjector.injectPlatform(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppKey(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectYiStatistic(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    ViewInjector.injectUserDataSource(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudMyFragment injectCloudMyFragment(CloudMyFragment instance) {
    // The presenter setter gets the shared CloudRepository. The brand name comes from getAppKey
    // and the tracker from getDeviceBuilder.
    PresenterMembersInjector.injectCloudPresenter(instance, interactorProvider.get());
    PresenterMembersInjector.injectTracker(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    PresenterMembersInjector.injectBrandName(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppKey(), "Cannot return null from a non-@Nullable component method"));
    PresenterMembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    PresenterMembersInjector.injectServerInfo(instance, Preconditions.requireNonNullWithMessage(baseComponent.getServerInfo(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudVideoActivity injectCloudVideoActivity(CloudVideoActivity instance) {
    // Nothing here comes from CloudModule, so the cached objects are not created.
    CloudVideoActivityMembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoActivityMembersInjector.injectAppParams(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppParams(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudVideoDownloadActivity injectCloudVideoDownloadActivity(
      CloudVideoDownloadActivity instance) {
    // By type, injectUserInfoManager receives the DeviceManager, injectDeviceManager the
    // UserSettings, and injectStatisticsManager the DeviceBuilder value.
    CloudVideoDownloadActivityMembersInjector.injectUserInfoManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoDownloadActivityMembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoDownloadActivityMembersInjector.injectStatisticsManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private CloudVideoFragment injectCloudVideoFragment(CloudVideoFragment instance) {
    // This helper reads both cached objects, so a single call may build both the repository and
    // the CloudImageManager; note that injectAppConfig is given the HttpEngine.
    CloudVideoFragmentMembersInjector.injectCloudRepository(instance, interactorProvider.get());
    CloudVideoFragmentMembersInjector.injectStatsReporter(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceBuilder(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragmentMembersInjector.injectDeviceManager(instance, Preconditions.requireNonNullWithMessage(baseComponent.getDeviceManager(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragmentMembersInjector.injectUserSettings(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragmentMembersInjector.injectCloudImageManager(instance, serviceTaskProvider.get());
    CloudVideoFragmentMembersInjector.injectAppParams(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppParams(), "Cannot return null from a non-@Nullable component method"));
    CloudVideoFragmentMembersInjector.injectAppConfig(instance, Preconditions.requireNonNullWithMessage(baseComponent.getHttpEngine(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  private PayResultActivity injectPayResultActivity(PayResultActivity instance) {
    // The pay-info setter gets the shared CloudRepository, and the base-bean setter gets the
    // UserSettings.
    PayResultActivityInjector.injectCloudPayInfo(instance, interactorProvider.get());
    PayResultActivityInjector.injectBaseBean(instance, Preconditions.requireNonNullWithMessage(baseComponent.getUserSettings(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  @Override
  public void injectImageLoader(Session session) {
    // The parameter is a Session; its fields are filled by injectSessionMembers at the end of the
    // class.
    injectSessionMembers(session);
  }

  @Override
  public void injectPayResult(PayResultActivity payResultActivity) {
    injectPayResultActivity(payResultActivity);
  }

  @Override
  public void injectVideoDownload(CloudVideoDownloadActivity cloudVideoDownloadActivity) {
    injectCloudVideoDownloadActivity(cloudVideoDownloadActivity);
  }

  @Override
  public void injectDeviceActivity(CloudManageFragment cloudManageFragment) {
    injectCloudManageFragment(cloudManageFragment);
  }

  @Override
  public void injectVideoActivity(CloudVideoActivity cloudVideoActivity) {
    injectCloudVideoActivity(cloudVideoActivity);
  }

  @Override
  public CloudImageManager getCloudSession() {
    // Returns the same CloudImageManager that is injected into CloudImageIndexActivity and
    // CloudVideoFragment, building it on the first call.
    return serviceTaskProvider.get();
  }

  @Override
  public void injectEnvironment(CloudApiManager cloudApiManager) {
    // Only the CloudApiManager's cloud API field is set, with the shared repository.
    injectCloudApiManager(cloudApiManager);
  }

  @Override
  public void injectImageFragment(CloudMyFragment cloudMyFragment) {
    injectCloudMyFragment(cloudMyFragment);
  }

  @Override
  public void injectVideoFragment(CloudVideoFragment cloudVideoFragment) {
    injectCloudVideoFragment(cloudVideoFragment);
  }

  @Override
  public void injectLogger(DeviceCloudRepository deviceCloudRepository) {
    // Fills the DeviceCloudRepository's DeviceManager; no cached object is touched.
    injectDeviceCloudRepository(deviceCloudRepository);
  }

  @Override
  public void injectApiManager(CloudManager cloudManager) {
    // Targets CloudManager, whose helper sets the repository and five AppComponent values.
    injectCloudManager(cloudManager);
  }

  @Override
  public void injectServiceManage(
      CloudManagementServiceManageActivity cloudManagementServiceManageActivity) {
    injectCloudManagementServiceManageActivity(cloudManagementServiceManageActivity);
  }

  @Override
  public void injectImageIndex(CloudImageIndexActivity cloudImageIndexActivity) {
    injectCloudImageIndexActivity(cloudImageIndexActivity);
  }

  private static final class Builder implements CloudComponent.CloudComponentFactory {
    @Override
    public CloudComponent create(AppComponent appComponent) {
      // A null AppComponent is checked here at creation, rather than surfacing on the first getter
      // call of some later injection.
      Preconditions.requireNonNull(appComponent);
      // A new CloudModule for each component means modules, and therefore the cached objects, are
      // never shared between components.
      return new DaggerCloudComponent(
          new CloudModule(), appComponent);
    }
  }

  /**
   * Each get() calls AppComponent again; caching exists only in the DoubleCheck wrappers built in
   * initialize.
   */
  private static class UserSettingsProvider implements Provider<UserSettings> {
    private final AppComponent baseComponent;

    UserSettingsProvider(AppComponent baseComponent) {
      this.baseComponent = baseComponent;
    }

    @Override
    public UserSettings get() {
      UserSettings userSettings = baseComponent.getUserSettings();
      return Preconditions.requireNonNullWithMessage(userSettings, "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Like UserSettingsProvider, it re-reads AppComponent on each get().
   */
  private static class DeviceManagerProvider implements Provider<DeviceManager> {
    private final AppComponent baseComponent;

    DeviceManagerProvider(AppComponent baseComponent) {
      this.baseComponent = baseComponent;
    }

    @Override
    public DeviceManager get() {
      DeviceManager deviceManager = baseComponent.getDeviceManager();
      return Preconditions.requireNonNullWithMessage(deviceManager, "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Read only once in practice, since its single consumer is wrapped in DoubleCheck.
   */
  private static class HandlerProvider implements Provider<HttpEngine> {
    private final AppComponent baseComponent;

    HandlerProvider(AppComponent baseComponent) {
      this.baseComponent = baseComponent;
    }

    @Override
    public HttpEngine get() {
      HttpEngine handler = baseComponent.getHttpEngine();
      return Preconditions.requireNonNullWithMessage(handler, "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Sets the AppKey value, the shared CloudRepository and AppParams in that order; the repository
   * read may be the call that first builds it.
   */
  private Session injectSessionMembers(Session instance) {
    ModelMembersInjector.injectSessionKey(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppKey(), "Cannot return null from a non-@Nullable component method"));
    ModelMembersInjector.injectCloudConfig(instance, interactorProvider.get());
    ModelMembersInjector.injectCloudContext(instance, Preconditions.requireNonNullWithMessage(baseComponent.getAppParams(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }
}
