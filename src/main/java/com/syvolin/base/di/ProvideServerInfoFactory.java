/*
 * Supplies ServerInfo from AppModule.provideServerInfo(). The static provideServerInfo lets a
 * caller invoke the module directly, and get() routes through it. Each call therefore asks the
 * module again and rejects a null result with NullPointerException.
 */
package com.syvolin.base.di;

import com.syvolin.base.http.ServerInfo;

public final class ProvideServerInfoFactory implements javax.inject.Provider<ServerInfo> {
    private final AppModule module;

    public ProvideServerInfoFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideServerInfoFactory create(AppModule module) {
        return new ProvideServerInfoFactory(module);
    }

    public static ServerInfo provideServerInfo(AppModule instance) {
        ServerInfo serverInfo = instance.provideServerInfo();
        dagger.internal.Preconditions.checkNotNull(serverInfo, "Cannot return null from a non-@Nullable @Provides method");
        return serverInfo;
    }

    @Override
    public ServerInfo get() {
        return provideServerInfo(module);
    }
}
