/*
 * Supplies HttpEngine through AppModule.provideHttpEngine(): every get() calls the module afresh
 * and throws NullPointerException if it returns null. Sharing one instance across callers comes
 * from DaggerBaseComponent wrapping this factory in DoubleCheck.
 */
package com.syvolin.base.di;

public final class ProvideConfigFactory implements javax.inject.Provider<HttpEngine> {
    private final AppModule module;

    public ProvideConfigFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideConfigFactory create(AppModule module) {
        return new ProvideConfigFactory(module);
    }

    public static HttpEngine provideConfig(AppModule instance) {
        HttpEngine httpEngine = instance.provideHttpEngine();
        dagger.internal.Preconditions.checkNotNull(httpEngine, "Cannot return null from a non-@Nullable @Provides method");
        return httpEngine;
    }

    @Override
    public HttpEngine get() {
        return provideConfig(module);
    }
}
