/*
 * Adapts AppModule.provideAppParams() to javax.inject.Provider. Each get() calls the module method
 * anew, with no caching of its own, and throws NullPointerException with a message if the result
 * is null. DaggerBaseComponent adds caching by wrapping this factory in DoubleCheck.
 */
package com.syvolin.base.di;

public final class ProvideAppParamsFactory implements javax.inject.Provider<AppParams> {
    private final AppModule module;

    public ProvideAppParamsFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideAppParamsFactory create(AppModule module) {
        return new ProvideAppParamsFactory(module);
    }

    public static AppParams provideAppParams(AppModule instance) {
        AppParams appParams = instance.provideAppParams();
        dagger.internal.Preconditions.checkNotNull(appParams, "Cannot return null from a non-@Nullable @Provides method");
        return appParams;
    }

    @Override
    public AppParams get() {
        return provideAppParams(module);
    }
}
