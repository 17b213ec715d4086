/*
 * Supplies a KCUpdateDeviceIdFromGoogleAccountOperation by calling the matching method on an
 * OperationModule instance with a KCContext taken from its provider. Unlike the CommonModule
 * factories, the module here is an object passed in at creation and kept in a field, so the static
 * helper takes it as an explicit argument. Each get call fetches a context and builds a new
 * operation through the module, caching nothing. A null from the module triggers an exception in
 * Preconditions.checkNotNullFromProvides.
 */
package com.evdarix.dependencyinjection;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class OperationModule_ProvideKCUpdateDeviceIdFromGoogleAccountOperationFactory implements Factory<KCUpdateDeviceIdFromGoogleAccountOperation> {
    public final Provider<KCContext> contextProvider;
    public final OperationModule module;

    public OperationModule_ProvideKCUpdateDeviceIdFromGoogleAccountOperationFactory(OperationModule module, Provider<KCContext> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override // javax.inject.Provider
    public KCUpdateDeviceIdFromGoogleAccountOperation get() {
        return provideKCUpdateDeviceIdFromGoogleAccountOperation(this.module, this.contextProvider.get());
    }

    public static OperationModule_ProvideKCUpdateDeviceIdFromGoogleAccountOperationFactory create(OperationModule module, Provider<KCContext> contextProvider) {
        return new OperationModule_ProvideKCUpdateDeviceIdFromGoogleAccountOperationFactory(module, contextProvider);
    }

    public static KCUpdateDeviceIdFromGoogleAccountOperation provideKCUpdateDeviceIdFromGoogleAccountOperation(OperationModule instance, KCContext context) {
        return Preconditions.checkNotNullFromProvides(instance.provideKCUpdateDeviceIdFromGoogleAccountOperation(context));
    }
}
