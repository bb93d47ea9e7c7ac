/*
 * Supplies the E911 screens with their dependencies. Each inject method takes values from the app
 * component, or takes the shared E911Repository, and writes them into the target through that
 * target's injector class. The repository is built by EmergencyPresenterFactory from an HttpEngine
 * fetched from the app component. DoubleCheck makes every target injected by one component share
 * that repository. Each value read from the app component is null-checked first; a null throws
 * NullPointerException and leaves fields set earlier in that method in place.
 */
package com.syvolin.cloud.e911;

import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.AppComponent;
import com.syvolin.base.di.AppParams;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.e911.activity.EmergencyResponseActivity;
import com.syvolin.cloud.e911.activity.EmergencyResponseActivityInjector;
import com.syvolin.cloud.e911.activity.EnterAddressActivity;
import com.syvolin.cloud.e911.activity.EnterAddressActivityInjector;
import com.syvolin.cloud.e911.activity.MoreInformationActivity;
import com.syvolin.cloud.e911.activity.MoreInformationActivityInjector;
import com.syvolin.cloud.e911.activity.SelectDeviceActivity;
import com.syvolin.cloud.e911.activity.SelectDeviceActivityInjector;
import com.syvolin.cloud.e911.activity.SelectLocationActivity;
import com.syvolin.cloud.e911.activity.SelectLocationActivityInjector;
import com.syvolin.cloud.e911.api.E911Repository;
import com.syvolin.cloud.e911.dialog.AddressActivityInjector;
import com.syvolin.cloud.e911.dialog.E911DialogFragment;

import javax.inject.Provider;

public final class EmergencyComponentImpl implements EmergencyComponent {
    public static EmergencyComponent.EmergencyComponentFactory builder() {
        return new EmergencyComponentBuilder();
    }

    /**
     * Created lazily once per component and shared by the inject methods that need a repository.
     */
    private Provider<E911Repository> presenterProvider;

    private Provider<HttpEngine> handleProvider;

    /**
     * Kept so that each inject call reads the app component's values at that moment, since the
     * getters are called per injection and not cached here.
     */
    private final AppComponent baseComponent;

    private EmergencyComponentImpl(E911ServiceModule e911ServiceModule, AppComponent appComponent) {
        this.baseComponent = appComponent;
        initialize(e911ServiceModule, appComponent);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final E911ServiceModule e911ServiceModule, final AppComponent appComponent) {
        this.handleProvider = new EmergencyHandleProvider(appComponent);
        // DoubleCheck calls the factory once, so the HttpEngine provider is read only when the
        // repository is first built.
        this.presenterProvider = dagger.internal.DoubleCheck.provider(EmergencyPresenterFactory.create(e911ServiceModule, handleProvider));
    }

    private E911DialogFragment injectPresenter(E911DialogFragment helper) {
        AddressActivityInjector.injectPresenter(helper, presenterProvider.get());
        return helper;
    }

    /**
     * Injects six values in a fixed order: repository, device manager, device builder, app params,
     * user settings, then app key. For example, if getUserSettings returns null, the fragment
     * already holds the first four values but gets neither settings nor key. The device builder
     * goes to injectLocation and the app key goes to injectTitle.
     */
    private E911Manager injectResponse(E911Manager fragment) {
        EmergencyResponseInjector.injectPresenter(fragment, presenterProvider.get());
        DeviceManager deviceManager = baseComponent.getDeviceManager();
        dagger.internal.Preconditions.checkNotNull(deviceManager, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseInjector.injectDevice(fragment, deviceManager);
        DeviceBuilder deviceBuilder = baseComponent.getDeviceBuilder();
        dagger.internal.Preconditions.checkNotNull(deviceBuilder, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseInjector.injectLocation(fragment, deviceBuilder);
        AppParams appParams = baseComponent.getAppParams();
        dagger.internal.Preconditions.checkNotNull(appParams, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseInjector.injectConfig(fragment, appParams);
        UserSettings userSettings = baseComponent.getUserSettings();
        dagger.internal.Preconditions.checkNotNull(userSettings, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseInjector.injectInfo(fragment, userSettings);
        String appKey = baseComponent.getAppKey();
        dagger.internal.Preconditions.checkNotNull(appKey, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseInjector.injectTitle(fragment, appKey);
        return fragment;
    }

    /**
     * Order is device manager, repository, app params. A null device manager fails before
     * presenterProvider.get is called, so that failure does not build the repository.
     */
    private EmergencyResponseActivity injectResponseActivity(EmergencyResponseActivity activity) {
        DeviceManager deviceManager = baseComponent.getDeviceManager();
        dagger.internal.Preconditions.checkNotNull(deviceManager, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseActivityInjector.injectDeviceDataSource(activity, deviceManager);
        EmergencyResponseActivityInjector.injectE911Service(activity, presenterProvider.get());
        AppParams appParams = baseComponent.getAppParams();
        dagger.internal.Preconditions.checkNotNull(appParams, "Cannot return null from a non-@Nullable component method");
        EmergencyResponseActivityInjector.injectAppParams(activity, appParams);
        return activity;
    }

    /**
     * The device builder is passed to injectYiStatistic, then the repository is injected, then the
     * device manager is passed to injectHelper.
     */
    private EnterAddressActivity injectEnterAddressActivity(EnterAddressActivity activity) {
        DeviceBuilder deviceBuilder = baseComponent.getDeviceBuilder();
        dagger.internal.Preconditions.checkNotNull(deviceBuilder, "Cannot return null from a non-@Nullable component method");
        EnterAddressActivityInjector.injectYiStatistic(activity, deviceBuilder);
        EnterAddressActivityInjector.injectE911Service(activity, presenterProvider.get());
        DeviceManager deviceManager = baseComponent.getDeviceManager();
        dagger.internal.Preconditions.checkNotNull(deviceManager, "Cannot return null from a non-@Nullable component method");
        EnterAddressActivityInjector.injectHelper(activity, deviceManager);
        return activity;
    }

    /**
     * This is the only inject method that never touches the repository, so injecting this activity
     * never triggers building it.
     */
    private MoreInformationActivity injectMoreInformationActivity(MoreInformationActivity activity) {
        AppParams appParams = baseComponent.getAppParams();
        dagger.internal.Preconditions.checkNotNull(appParams, "Cannot return null from a non-@Nullable component method");
        MoreInformationActivityInjector.injectAppParams(activity, appParams);
        DeviceBuilder deviceBuilder = baseComponent.getDeviceBuilder();
        dagger.internal.Preconditions.checkNotNull(deviceBuilder, "Cannot return null from a non-@Nullable component method");
        MoreInformationActivityInjector.injectYiStatistic(activity, deviceBuilder);
        return activity;
    }

    /**
     * Uses the same three values as the address screen, but the device manager goes to
     * injectDeviceDataSource.
     */
    private SelectDeviceActivity injectSelectDeviceActivity(SelectDeviceActivity activity) {
        DeviceBuilder deviceBuilder = baseComponent.getDeviceBuilder();
        dagger.internal.Preconditions.checkNotNull(deviceBuilder, "Cannot return null from a non-@Nullable component method");
        SelectDeviceActivityInjector.injectYiStatistic(activity, deviceBuilder);
        SelectDeviceActivityInjector.injectE911Service(activity, presenterProvider.get());
        DeviceManager deviceManager = baseComponent.getDeviceManager();
        dagger.internal.Preconditions.checkNotNull(deviceManager, "Cannot return null from a non-@Nullable component method");
        SelectDeviceActivityInjector.injectDeviceDataSource(activity, deviceManager);
        return activity;
    }

    /**
     * The repository is set before the device builder is read, so a null builder leaves the
     * repository already injected.
     */
    private SelectLocationActivity injectSelectLocationActivity(SelectLocationActivity activity) {
        SelectLocationActivityInjector.injectE911Service(activity, presenterProvider.get());
        DeviceBuilder deviceBuilder = baseComponent.getDeviceBuilder();
        dagger.internal.Preconditions.checkNotNull(deviceBuilder, "Cannot return null from a non-@Nullable component method");
        SelectLocationActivityInjector.injectYiStatistic(activity, deviceBuilder);
        return activity;
    }

    /**
     * Each public inject method delegates to one private method and drops its return value, which
     * is the same object passed in.
     */
    @Override
    public void injectSelectLocation(SelectLocationActivity activity) {
        injectSelectLocationActivity(activity);
    }

    @Override
    public void injectSelectDevice(SelectDeviceActivity activity) {
        injectSelectDeviceActivity(activity);
    }

    @Override
    public void injectMoreInformation(MoreInformationActivity activity) {
        injectMoreInformationActivity(activity);
    }

    @Override
    public void injectEnterAddress(EnterAddressActivity activity) {
        injectEnterAddressActivity(activity);
    }

    @Override
    public void injectFragment(E911Manager fragment) {
        injectResponse(fragment);
    }

    @Override
    public void injectEmergencyResponse(EmergencyResponseActivity activity) {
        injectResponseActivity(activity);
    }

    @Override
    public void injectHelper(E911DialogFragment helper) {
        injectPresenter(helper);
    }


    /**
     * Reads getHttpEngine on every get, and a null engine throws before it reaches the factory.
     */
    private static class EmergencyHandleProvider implements Provider<HttpEngine> {
        private final AppComponent component;

        EmergencyHandleProvider(AppComponent appComponent) {
            this.component = appComponent;
        }

        @Override
        public HttpEngine get() {
            HttpEngine httpEngine = component.getHttpEngine();
            dagger.internal.Preconditions.checkNotNull(httpEngine, "Cannot return null from a non-@Nullable component method");
            return httpEngine;
        }
    }

    private static final class EmergencyComponentBuilder implements EmergencyComponentFactory {
        @Override
        public EmergencyComponent create(AppComponent appComponent) {
            // appComponent is passed to Preconditions.checkNotNull before the component is built.
            dagger.internal.Preconditions.checkNotNull(appComponent);
            // A new E911ServiceModule per component means each component builds its own
            // repository.
            return new EmergencyComponentImpl(new E911ServiceModule(), appComponent);
        }
    }
}
