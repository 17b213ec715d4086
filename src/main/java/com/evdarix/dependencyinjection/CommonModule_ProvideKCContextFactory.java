/*
 * Supplies a KCContext to the dependency graph by pulling an Android Context from its provider and
 * passing it to CommonModule.provideKCContext. The factory keeps no result of its own: each get
 * call fetches a Context from the provider and calls the module again. A null from the module is
 * turned into an exception by Preconditions.checkNotNullFromProvides.
 */
package com.evdarix.dependencyinjection;

import android.content.Context;

import com.evdarix.lib.mlkc.context.KCContext;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@ScopeMetadata("javax.inject.Singleton")
public final class CommonModule_ProvideKCContextFactory implements Factory<KCContext> {
    public final Provider<Context> contextProvider;

    public CommonModule_ProvideKCContextFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override // javax.inject.Provider
    public KCContext get() {
        return provideKCContext(this.contextProvider.get());
    }

    public static CommonModule_ProvideKCContextFactory create(Provider<Context> contextProvider) {
        return new CommonModule_ProvideKCContextFactory(contextProvider);
    }

    public static KCContext provideKCContext(Context context) {
        return Preconditions.checkNotNullFromProvides(CommonModule.INSTANCE.provideKCContext(context));
    }
}
