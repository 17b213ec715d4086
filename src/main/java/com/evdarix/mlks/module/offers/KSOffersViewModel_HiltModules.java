/*
 * Two Dagger modules share the same lazy class key: KeyModule puts KSOffersViewModel's key into
 * the key set of the activity-retained component, and BindsModule puts the view model itself into
 * the map of ViewModelComponent.
 */
package com.evdarix.mlks.module.offers;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.hilt.codegen.OriginatingElement;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers KSOffersViewModel so Hilt's view model factory can create it.
 */
@OriginatingElement(
        topLevelClass = KSOffersViewModel.class
)
public final class KSOffersViewModel_HiltModules {

    @dagger.Module
    @InstallIn(ActivityRetainedComponent.class)
    public static final class KeyModule {

        @Provides
        @IntoMap
        @LazyClassKey(KSOffersViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provide() {
            // The boolean carries nothing; only the key's presence in the set matters.
            return true;
        }
    }

    @dagger.Module
    @InstallIn(ViewModelComponent.class)
    public abstract static class BindsModule {

        @Binds
        @IntoMap
        @LazyClassKey(KSOffersViewModel.class)
        @HiltViewModelMap
        public abstract ViewModel binds(KSOffersViewModel vm);
    }
}
