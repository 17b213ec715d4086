/*
 * Exposes KeyModule.provide as a factory of Boolean. create always returns the single instance
 * held in InstanceHolder. get and the static provide both delegate to KeyModule.provide, which
 * always returns true.
 */
package com.evdarix.app.webview;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet")
@DaggerGenerated
public final class AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
    @Override
    public Boolean get() {
        return provide();
    }

    public static AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static boolean provide() {
        return AuthenticatedViewModel_HiltModules.KeyModule.provide();
    }

    /**
     * The nested holder delays building the shared instance until create first touches it, and
     * class initialisation makes that step thread safe.
     */
    public abstract static class InstanceHolder {
        public static final AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory();
    }
}
