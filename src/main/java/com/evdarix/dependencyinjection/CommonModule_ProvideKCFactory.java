/*
 * Supplies the KC object by taking a KCContext from its provider and passing it to
 * CommonModule.provideKC. It keeps no cached instance: every get call asks the provider for a
 * context and calls the module again, and Preconditions.checkNotNullFromProvides throws if the
 * module returns null. The static provideKC lets a caller that already holds a KCContext skip the
 * provider.
 */
package com.evdarix.dependencyinjection;

import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class CommonModule_ProvideKCFactory implements Factory<KC> {
    public final Provider<KCContext> contextProvider;

    public CommonModule_ProvideKCFactory(Provider<KCContext> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override // javax.inject.Provider
    public KC get() {
        return provideKC(this.contextProvider.get());
    }

    public static CommonModule_ProvideKCFactory create(Provider<KCContext> contextProvider) {
        return new CommonModule_ProvideKCFactory(contextProvider);
    }

    public static KC provideKC(KCContext context) {
        return Preconditions.checkNotNullFromProvides(CommonModule.INSTANCE.provideKC(context));
    }
}
