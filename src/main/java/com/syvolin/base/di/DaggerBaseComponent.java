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
 * deviceParams holds the UserSettings, userParams holds the DeviceManager, clientParams holds the
 * DeviceBuilder, and baseUrl holds the app key. Each getter returns the field of its own type.
 */
public final class DaggerBaseComponent implements AppComponent {
  private final UserSettings deviceParams;

  private final DeviceManager userParams;

  private final DeviceBuilder clientParams;

  private final String baseUrl;

  private final AppConfig appConfig;

  private javax.inject.Provider<HttpEngine> configProvider;

  private javax.inject.Provider<ServerInfo> serverInfoProvider;

  private javax.inject.Provider<AppParams> appParamsProvider;

  /**
   * The providers are built once per component, so every later lookup goes through these three
   * fields.
   */
  private void initialize(final AppModule appModule, final BaseApplication applicationParam,
      final UserSettings deviceParamsParam, final DeviceManager userParamsParam,
      final DeviceBuilder clientParamsParam, final String baseUrlParam) {
    this.configProvider = dagger.internal.DoubleCheck.provider(ProvideConfigFactory.create(appModule));
    this.serverInfoProvider = dagger.internal.DoubleCheck.provider(ProvideServerInfoFactory.create(appModule));
    this.appParamsProvider = dagger.internal.DoubleCheck.provider(ProvideAppParamsFactory.create(appModule));
  }

  /**
   * Every injection target gets the same four values in the same order: UserSettings,
   * DeviceManager, the HttpEngine from configProvider, then DeviceBuilder.
   */
  private JsBridgeApi injectJsBridgeApi(JsBridgeApi instance) {
    BeanMembersInjector.injectSession(instance, deviceParams);
    BeanMembersInjector.injectConfig(instance, userParams);
    BeanMembersInjector.injectClient(instance, configProvider.get());
    BeanMembersInjector.injectUser(instance, clientParams);
    return instance;
  }

  private H5Activity injectH5ActivityMembers(H5Activity instance) {
    H5ActivityMembersInjector.injectSession(instance, deviceParams);
    H5ActivityMembersInjector.injectConfig(instance, userParams);
    H5ActivityMembersInjector.injectClient(instance, configProvider.get());
    H5ActivityMembersInjector.injectUser(instance, clientParams);
    return instance;
  }

  private YIWebView injectYIWebView(YIWebView instance) {
    WebViewInjector.injectSession(instance, deviceParams);
    WebViewInjector.injectConfig(instance, userParams);
    WebViewInjector.injectClient(instance, configProvider.get());
    WebViewInjector.injectUser(instance, clientParams);
    return instance;
  }

  @Override
  public void injectWebView(YIWebView yiWebView) {
    injectYIWebView(yiWebView);
  }

  @Override
  public String getAppKey() {
    // baseUrl holds the value passed to the builder's appKey().
    return baseUrl;
  }

  @Override
  public void addListener(JsBridgeApi jsBridgeApi) {
    injectJsBridgeApi(jsBridgeApi);
  }

  @Override
  public HttpEngine getHttpEngine() {
    return configProvider.get();
  }

  @Override
  public ServerInfo getServerInfo() {
    return serverInfoProvider.get();
  }

  @Override
  public UserSettings getUserSettings() {
    return deviceParams;
  }

  @Override
  public void injectH5Activity(H5Activity h5Activity) {
    injectH5ActivityMembers(h5Activity);
  }

  @Override
  public DeviceManager getDeviceManager() {
    return userParams;
  }

  @Override
  public DeviceBuilder getDeviceBuilder() {
    return clientParams;
  }

  @Override
  public DeviceManager deviceManager() {
    return userParams;
  }

  @Override
  public UserSettings userSettings() {
    return deviceParams;
  }

  @Override
  public DeviceBuilder deviceBuilder() {
    return clientParams;
  }

  @Override
  public ServerInfo serverInfo() {
    return serverInfoProvider.get();
  }

  @Override
  public HttpEngine httpEngine() {
    return configProvider.get();
  }

  /**
   * BaseActivity declares no injected fields, so an activity component has nothing to set.
   */
  @Override
  public ActivityComponent.Factory activityComponentFactory() {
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

  @Override
  public AppConfig featureConfig() {
    return appConfig;
  }

  @Override
  public AppParams getAppParams() {
    return appParamsProvider.get();
  }

  private DaggerBaseComponent(AppModule appModuleParam, BaseApplication applicationParam,
      UserSettings deviceParamsParam, DeviceManager userParamsParam,
      DeviceBuilder clientParamsParam, String baseUrlParam) {
    // The bound values are assigned before initialize runs.
    this.deviceParams = deviceParamsParam;
    this.userParams = userParamsParam;
    this.clientParams = clientParamsParam;
    this.baseUrl = baseUrlParam;
    this.appConfig = new AppConfig(deviceParamsParam);

    initialize(appModuleParam, applicationParam, deviceParamsParam, userParamsParam, clientParamsParam, baseUrlParam);
  }

  /**
   * Each call returns a fresh Builder, so components built from different calls share no builder
   * state.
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

    /**
     * All five values must be set before build(). Each build() creates its own AppModule, so two
     * components never share a module.
     */
    @Override
    public AppComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(application, BaseApplication.class);
      dagger.internal.Preconditions.checkBuilderRequirement(userSettings, UserSettings.class);
      dagger.internal.Preconditions.checkBuilderRequirement(deviceManager, DeviceManager.class);
      dagger.internal.Preconditions.checkBuilderRequirement(deviceBuilder, DeviceBuilder.class);
      dagger.internal.Preconditions.checkBuilderRequirement(appKey, String.class);

      return new DaggerBaseComponent(new AppModule(), application, userSettings, deviceManager, deviceBuilder, appKey);
    }

    @Override
    public AppComponent.Builder application(BaseApplication applicationParam) {
      setApplication(applicationParam);
      return this;
    }

    @Override
    public AppComponent.Builder deviceManager(DeviceManager deviceManagerParam) {
      // deviceManager(...) stores its argument through setAppModule, which takes a DeviceManager.
      setAppModule(deviceManagerParam);
      return this;
    }

    @Override
    public AppComponent.Builder userSettings(UserSettings userSettingsParam) {
      setDeviceParams(userSettingsParam);
      return this;
    }

    @Override
    public AppComponent.Builder appKey(String baseUrlParam) {
      // appKey(...) stores its argument through setBaseUrl. The value is later returned by
      // getAppKey().
      setBaseUrl(baseUrlParam);
      return this;
    }

    @Override
    public AppComponent.Builder deviceBuilder(DeviceBuilder clientParamsParam) {
      setClientParams(clientParamsParam);
      return this;
    }

    public Builder setApplication(BaseApplication application) {
      dagger.internal.Preconditions.checkNotNull(application);
      this.application = application;
      return this;
    }

    public Builder setAppModule(DeviceManager appModule) {
      dagger.internal.Preconditions.checkNotNull(appModule);
      this.deviceManager = appModule;
      return this;
    }

    public Builder setBaseUrl(String baseUrl) {
      dagger.internal.Preconditions.checkNotNull(baseUrl);
      this.appKey = baseUrl;
      return this;
    }

    public Builder setDeviceParams(UserSettings deviceParams) {
      dagger.internal.Preconditions.checkNotNull(deviceParams);
      this.userSettings = deviceParams;
      return this;
    }

    public Builder setClientParams(DeviceBuilder clientParams) {
      dagger.internal.Preconditions.checkNotNull(clientParams);
      this.deviceBuilder = clientParams;
      return this;
    }
  }
}
