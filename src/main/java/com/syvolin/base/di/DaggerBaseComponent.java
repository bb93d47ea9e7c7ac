/*
 * Implements AppComponent with Dagger's runtime helpers. Builder collects five required, non-null
 * inputs, and build() checks them and calls the constructor with a fresh AppModule. The
 * constructor stores the user settings, device manager, device builder and app key, and builds
 * AppConfig from the user settings. It then calls initialize(), which wraps three AppModule
 * factories in DoubleCheck providers so that HttpEngine, ServerInfo and AppParams are made lazily,
 * once per component. The getters and inject methods then hand out these stored and cached
 * objects.
 */
package com.syvolin.base.di;

import com.syvolin.base.BaseApplication;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.config.AppConfig;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.h5.H5ActivityMembersInjector;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.jsbridge.BeanMembersInjector;
import com.syvolin.base.jsbridge.JsBridgeApi;
import com.syvolin.base.view.WebViewInjector;
import com.syvolin.base.view.YIWebView;
import com.syvolin.base.ui.BaseActivity;

/**
 * Each getter returns the field of its own type.
 */
public final class DaggerBaseComponent implements AppComponent {
  private final UserSettings userSettings;

  private final DeviceManager deviceManager;

  private final DeviceBuilder deviceBuilder;

  private final String appKey;

  private final AppConfig appConfig;

  /**
   * Assigned in initialize(), which the constructor calls last, so these three fields are not
   * final and stay null until that call.
   */
  private javax.inject.Provider<HttpEngine> httpEngineProvider;

  private javax.inject.Provider<ServerInfo> serverInfoProvider;

  private javax.inject.Provider<AppParams> appParamsProvider;

  private void initialize(final AppModule appModule, final BaseApplication applicationParam,
      final UserSettings userSettingsParam, final DeviceManager deviceManagerParam,
      final DeviceBuilder deviceBuilderParam, final String appKeyParam) {
    // DoubleCheck.provider memoizes the wrapped factory: the first get() calls the AppModule
    // method, and every later get(), from any thread, returns that same object.
    // ProvideConfigFactory is the factory that yields the HttpEngine.
    this.httpEngineProvider = dagger.internal.DoubleCheck.provider(ProvideConfigFactory.create(appModule));
    this.serverInfoProvider = dagger.internal.DoubleCheck.provider(ProvideServerInfoFactory.create(appModule));
    this.appParamsProvider = dagger.internal.DoubleCheck.provider(ProvideAppParamsFactory.create(appModule));
  }

  /**
   * Every injection target gets the same four values in the same order: UserSettings,
   * DeviceManager, the HttpEngine from httpEngineProvider, then DeviceBuilder.
   */
  private JsBridgeApi injectJsBridgeApi(JsBridgeApi instance) {
    BeanMembersInjector.injectUserDataSource(instance, userSettings);
    BeanMembersInjector.injectDeviceDataSource(instance, deviceManager);
    // Because the provider caches, the JsBridgeApi, H5Activity and YIWebView targets all receive
    // one shared HttpEngine.
    BeanMembersInjector.injectHttpEngine(instance, httpEngineProvider.get());
    BeanMembersInjector.injectYiStatistic(instance, deviceBuilder);
    return instance;
  }

  private H5Activity injectH5ActivityMembers(H5Activity instance) {
    H5ActivityMembersInjector.injectUserDataSource(instance, userSettings);
    H5ActivityMembersInjector.injectDeviceDataSource(instance, deviceManager);
    H5ActivityMembersInjector.injectHttpEngine(instance, httpEngineProvider.get());
    H5ActivityMembersInjector.injectYiStatistic(instance, deviceBuilder);
    return instance;
  }

  private YIWebView injectYIWebView(YIWebView instance) {
    WebViewInjector.injectUserDataSource(instance, userSettings);
    WebViewInjector.injectDeviceDataSource(instance, deviceManager);
    WebViewInjector.injectHttpEngine(instance, httpEngineProvider.get());
    WebViewInjector.injectYiStatistic(instance, deviceBuilder);
    return instance;
  }

  @Override
  public void injectWebView(YIWebView yiWebView) {
    // The helper sets members on the passed object in place, so its return value is not needed.
    injectYIWebView(yiWebView);
  }

  @Override
  public String getAppKey() {
    // appKey holds the value passed to the builder's appKey().
    return appKey;
  }

  @Override
  public void addListener(JsBridgeApi jsBridgeApi) {
    injectJsBridgeApi(jsBridgeApi);
  }

  @Override
  public HttpEngine getHttpEngine() {
    // The first call, whether here, in httpEngine() or in any inject method, creates the engine
    // through AppModule; later calls reuse it.
    return httpEngineProvider.get();
  }

  @Override
  public ServerInfo getServerInfo() {
    return serverInfoProvider.get();
  }

  @Override
  public UserSettings getUserSettings() {
    return userSettings;
  }

  @Override
  public void injectH5Activity(H5Activity h5Activity) {
    injectH5ActivityMembers(h5Activity);
  }

  @Override
  public DeviceManager getDeviceManager() {
    return deviceManager;
  }

  @Override
  public DeviceBuilder getDeviceBuilder() {
    return deviceBuilder;
  }

  /**
   * Alias of getDeviceManager(), and both return the same stored object; userSettings() and
   * deviceBuilder() pair with their getters the same way.
   */
  @Override
  public DeviceManager deviceManager() {
    return deviceManager;
  }

  @Override
  public UserSettings userSettings() {
    return userSettings;
  }

  @Override
  public DeviceBuilder deviceBuilder() {
    return deviceBuilder;
  }

  @Override
  public ServerInfo serverInfo() {
    return serverInfoProvider.get();
  }

  @Override
  public HttpEngine httpEngine() {
    return httpEngineProvider.get();
  }

  /**
   * BaseActivity declares no injected fields, so an activity component has nothing to set.
   */
  @Override
  public ActivityComponent.Factory activityComponentFactory() {
    // A new factory is returned on every call. Its create ignores the activity argument and
    // returns a component whose inject does nothing.
    return new ActivityComponent.Factory() {
      @Override
      public ActivityComponent create(BaseActivity activity) {
        return new ActivityComponent() {
          @Override
          public void inject(BaseActivity instance) {
          }
        };
      }
    };
  }

  @Override
  public AppConfig appConfig() {
    return appConfig;
  }

  @Override
  public AppConfig getAppConfig() {
    return appConfig;
  }

  /**
   * appConfig(), getAppConfig() and featureConfig() all return the single AppConfig made in the
   * constructor.
   */
  @Override
  public AppConfig featureConfig() {
    return appConfig;
  }

  @Override
  public AppParams getAppParams() {
    // AppModule creates AppParams on the first call only, and later calls reuse it.
    return appParamsProvider.get();
  }

  private DaggerBaseComponent(AppModule appModuleParam, BaseApplication applicationParam,
      UserSettings userSettingsParam, DeviceManager deviceManagerParam,
      DeviceBuilder deviceBuilderParam, String appKeyParam) {
    this.userSettings = userSettingsParam;
    this.deviceManager = deviceManagerParam;
    this.deviceBuilder = deviceBuilderParam;
    this.appKey = appKeyParam;
    // Unlike the provider-backed values, AppConfig is built eagerly here from the same
    // UserSettings that the component exposes.
    this.appConfig = new AppConfig(userSettingsParam);

    // Must stay last: the provider fields are null until initialize runs, and every getter that
    // calls get() on them depends on it.
    initialize(appModuleParam, applicationParam, userSettingsParam, deviceManagerParam, deviceBuilderParam, appKeyParam);
  }

  /**
   * Each call returns a fresh Builder with every input unset.
   */
  public static AppComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements AppComponent.Builder {
    private BaseApplication application;

    private UserSettings userSettings;

    private DeviceManager deviceManager;

    private DeviceBuilder deviceBuilder;

    private String appKey;

    @Override
    public AppComponent build() {
      // Each check throws IllegalStateException naming the missing type if its setter was never
      // called, so all five inputs are required.
      dagger.internal.Preconditions.checkBuilderRequirement(application, BaseApplication.class);
      dagger.internal.Preconditions.checkBuilderRequirement(userSettings, UserSettings.class);
      dagger.internal.Preconditions.checkBuilderRequirement(deviceManager, DeviceManager.class);
      dagger.internal.Preconditions.checkBuilderRequirement(deviceBuilder, DeviceBuilder.class);
      dagger.internal.Preconditions.checkBuilderRequirement(appKey, String.class);

      // A new AppModule for each build, so each component gets its own providers and caches.
      return new DaggerBaseComponent(new AppModule(), application, userSettings, deviceManager, deviceBuilder, appKey);
    }

    @Override
    public AppComponent.Builder application(BaseApplication applicationParam) {
      // The interface-typed setters delegate to the set* methods, which perform the null check,
      // and return this so calls can chain in any order.
      setApplication(applicationParam);
      return this;
    }

    @Override
    public AppComponent.Builder deviceManager(DeviceManager deviceManagerParam) {
      setDeviceManager(deviceManagerParam);
      return this;
    }

    @Override
    public AppComponent.Builder userSettings(UserSettings userSettingsParam) {
      setUserSettings(userSettingsParam);
      return this;
    }

    @Override
    public AppComponent.Builder appKey(String appKeyParam) {
      // The value is later returned by getAppKey().
      setAppKey(appKeyParam);
      return this;
    }

    @Override
    public AppComponent.Builder deviceBuilder(DeviceBuilder deviceBuilderParam) {
      setDeviceBuilder(deviceBuilderParam);
      return this;
    }

    public Builder setApplication(BaseApplication application) {
      // checkNotNull throws NullPointerException at once, so a null input fails here rather than
      // in build(). Calling a setter twice keeps the last value.
      dagger.internal.Preconditions.checkNotNull(application);
      this.application = application;
      return this;
    }

    public Builder setDeviceManager(DeviceManager deviceManager) {
      dagger.internal.Preconditions.checkNotNull(deviceManager);
      this.deviceManager = deviceManager;
      return this;
    }

    public Builder setAppKey(String appKey) {
      dagger.internal.Preconditions.checkNotNull(appKey);
      this.appKey = appKey;
      return this;
    }

    public Builder setUserSettings(UserSettings userSettings) {
      dagger.internal.Preconditions.checkNotNull(userSettings);
      this.userSettings = userSettings;
      return this;
    }

    public Builder setDeviceBuilder(DeviceBuilder deviceBuilder) {
      dagger.internal.Preconditions.checkNotNull(deviceBuilder);
      this.deviceBuilder = deviceBuilder;
      return this;
    }
  }
}
