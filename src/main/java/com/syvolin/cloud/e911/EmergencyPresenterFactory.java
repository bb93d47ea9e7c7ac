/*
 * Provides an E911Repository by passing an HttpEngine from the held provider to
 * E911ServiceModule.createE911Service. The get method calls the module each time, and
 * EmergencyComponentImpl wraps this factory in DoubleCheck so one result is shared.
 */
package com.syvolin.cloud.e911;

import com.syvolin.base.di.HttpEngine;
import com.syvolin.cloud.e911.api.E911Repository;

import javax.inject.Provider;

public final class EmergencyPresenterFactory implements Provider<E911Repository> {

    private final E911ServiceModule module;

    private final Provider<HttpEngine> handleProvider;

    public EmergencyPresenterFactory(E911ServiceModule e911ServiceModule, Provider<HttpEngine> handleProvider) {
        this.module = e911ServiceModule;
        this.handleProvider = handleProvider;
    }

    public static EmergencyPresenterFactory create(E911ServiceModule e911ServiceModule, Provider<HttpEngine> handleProvider) {
        return new EmergencyPresenterFactory(e911ServiceModule, handleProvider);
    }

    public static E911Repository providePresenter(E911ServiceModule instance, HttpEngine httpEngine) {
        E911Repository e911Service = instance.createE911Service(httpEngine);
        // A null repository from the module throws NullPointerException with this message instead
        // of being returned.
        dagger.internal.Preconditions.checkNotNull(e911Service, "Cannot return null from a non-@Nullable @Provides method");
        return e911Service;
    }

    @Override
    public E911Repository get() {
        return providePresenter(module, handleProvider.get());
    }
}
