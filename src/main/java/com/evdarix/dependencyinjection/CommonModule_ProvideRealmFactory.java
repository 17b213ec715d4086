/*
 * Supplies a Realm by calling CommonModule.provideRealm, which takes no dependencies, so the
 * factory has no fields and one shared instance, kept in InstanceHolder, serves every caller of
 * create. Every get call reaches the module again, and a null result raises an exception from
 * Preconditions.checkNotNullFromProvides.
 */
package com.evdarix.dependencyinjection;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import io.realm.Realm;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CommonModule_ProvideRealmFactory implements Factory<Realm> {

    public static abstract class InstanceHolder {
        public static final CommonModule_ProvideRealmFactory INSTANCE = new CommonModule_ProvideRealmFactory();
    }

    @Override // javax.inject.Provider
    public Realm get() {
        return provideRealm();
    }

    public static CommonModule_ProvideRealmFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static Realm provideRealm() {
        return Preconditions.checkNotNullFromProvides(CommonModule.INSTANCE.provideRealm());
    }
}
