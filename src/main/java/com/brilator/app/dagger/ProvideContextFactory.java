/*
 * Adapts AppModule.provideContext to Dagger's Factory: get passes through the static proxy to
 * provideContext, which throws NullPointerException if the module returns null.
 */
package com.brilator.app.dagger;

import android.content.Context;

public final class ProvideContextFactory implements dagger.internal.Factory<Context> {
    private final AppModule module;

    public ProvideContextFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideContextFactory create(AppModule module) {
        return new ProvideContextFactory(module);
    }

    @Override
    public Context get() {
        return proxyProvideContext(module);
    }

    public static Context proxyProvideContext(AppModule instance) {
        return provideContext(instance);
    }

    /**
     * AppModule always returns the Application it was built with, so repeated calls yield that one
     * object even without DoubleCheck.
     */
    public static Context provideContext(AppModule module) {
        Context context = module.provideContext();
        dagger.internal.Preconditions.checkNotNull(context, "Cannot return null from a non-@Nullable @Provides method");
        return context;
    }
}
